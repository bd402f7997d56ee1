package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Dimension;

import javax.vecmath.Matrix4d;

import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;

/**
 * Transfer of the value types of the native renderer (nb3d) through {@link Native#manager}.
 */
public final class nb3dUtil {

	private static boolean s_registered = false;

	private nb3dUtil() {
	}

	/** Registers the value types native calls take and return; does it once. */
	public static synchronized void registerTypes() {
		if (s_registered) {
			return;
		}
		s_registered = true;
		NativeManager nm = Native.manager;
		nm.registerType(Viewport.class, (m, vp) -> {
			m.writeInt(vp.x());
			m.writeInt(vp.y());
			m.writeInt(vp.width());
			m.writeInt(vp.height());
		}, m -> new Viewport(m.readInt(), m.readInt(), m.readInt(), m.readInt()));
		nm.registerType(Matrix4d.class, nb3dUtil::writeMatrix, nb3dUtil::readMatrix);
		nm.registerType(Color.class, (m, c) -> {
			for (float f : c.getRGBComponents(null)) {
				m.writeFloat(f);
			}
		}, m -> new Color(m.readFloat(), m.readFloat(), m.readFloat(), m.readFloat()));
		nm.registerType(SceneRenderOptions.class, nb3dUtil::writeOptions, nb3dUtil::readOptions);
	}

	public static Dimension readDimension(NativeManager m) {
		return new Dimension(m.readInt(), m.readInt());
	}

	/** Writes the 16 elements row by row. */
	public static void writeMatrix(NativeManager m, Matrix4d matrix) {
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 4; ++j) {
				m.writeDouble(matrix.getElement(i, j));
			}
		}
	}

	public static Matrix4d readMatrix(NativeManager m) {
		double[] v = new double[16];
		for (int i = 0; i < v.length; ++i) {
			v[i] = m.readDouble();
		}
		return new Matrix4d(v);
	}

	private static void writeOptions(NativeManager m, SceneRenderOptions o) {
		m.writeInt(o.lightModel.ordinal());
		m.writeBoolean(o.drawOutlines);
		m.writeBoolean(o.drawWireframe);
		m.writeBoolean(o.drawTextures);
		m.writeBoolean(o.drawMaterials);
		m.writeBoolean(o.depthTestEnabled);
		m.writeBoolean(o.drawSelectedFacesOutline);
		m.writeBoolean(o.autoClip);
		m.writeObject(o.solidPolygonOffset);
		m.writeObject(o.outlinePolygonOffset);
		m.writeFloat(o.opacityFactor);
		m.writeBoolean(o.enableOverlayLighting);
	}

	private static SceneRenderOptions readOptions(NativeManager m) {
		SceneRenderOptions o = new SceneRenderOptions();
		o.lightModel = ISceneRenderOptions.LightModel.values()[m.readInt()];
		o.drawOutlines = m.readBoolean();
		o.drawWireframe = m.readBoolean();
		o.drawTextures = m.readBoolean();
		o.drawMaterials = m.readBoolean();
		o.depthTestEnabled = m.readBoolean();
		o.drawSelectedFacesOutline = m.readBoolean();
		o.autoClip = m.readBoolean();
		o.solidPolygonOffset = new float[] {m.readFloat(), m.readFloat()};
		o.outlinePolygonOffset = new float[] {m.readFloat(), m.readFloat()};
		o.opacityFactor = m.readFloat();
		o.enableOverlayLighting = m.readBoolean();
		return o;
	}

}
