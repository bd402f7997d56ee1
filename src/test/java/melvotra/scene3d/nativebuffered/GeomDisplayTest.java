package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeLib;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.PropsBuilder;

/** A GeomDisplay mirrors its geometry and display props to the scene it is added to. */
class GeomDisplayTest {

	/** Records what is written, as the native side would receive it. */
	static class Recorder implements INativeStream {
		final List<Object> vals = new ArrayList<>();
		@Override public void writeInt(int v) { vals.add(v); }
		@Override public void writeLong(long v) { vals.add(v); }
		@Override public void writeFloat(float v) { vals.add(v); }
		@Override public void writeDouble(double v) { vals.add(v); }
		@Override public void writeByte(byte v) { vals.add(v); }
		@Override public void writeBoolean(boolean v) { vals.add(v); }
		@Override public void writeString(String v) { vals.add(v); }
		@Override public void writeObject(Object v) { vals.add(v); }
	}

	@Test
	void mirrorsGeometryAndPropsToTheScene() {
		IMaterial mat = MatAttrs::new;
		INativeDisplayProps props = new INativeDisplayProps() {
			@Override public double getCurveError() { return 0.01; }
			@Override public double getFaceError() { return 0.01; }
			@Override public Object getNativeMat(IMaterial m) { return m == mat ? 42 : null; }
		};
		PropsBuilder pb = new PropsBuilder();
		pb.add(new IPrimProps.GenericProps(Color.RED, mat, 2, IPrimProps.DEF_STIPPLE, 5, 0));
		pb.add(new IPrimProps.Vertex(Color.GREEN, 9));
		DisplayGeom dg = new DisplayGeom(GeomNodeUtil.newNode(new GeomGroup(List.of(
				new LineSeg(new Point3d(0, 0, 0), new Point3d(2, 0, 0)), new Point(new Point3d(5, 6, 7))))), pb.finalizeProps());
		AtomicInteger reads = new AtomicInteger();
		GeomDisplay gd = new GeomDisplay(props, p -> {
			reads.incrementAndGet();
			return dg;
		});

		ModelScene scene = new ModelScene();
		scene.addObjects(gd);
		Native.manager.flush();
		assertEquals(1, NativeLib.countSceneObjects(scene.getKey()));
		assertEquals(1, reads.get(), "the data is sent once constructed");
		gd.update();
		Native.manager.flush();
		assertEquals(2, reads.get(), "and again when updated");

		Recorder rec = new Recorder();
		gd.writeNativeData(rec);
		List<Object> v = rec.vals;
		assertEquals(1, v.get(0)); // one node
		assertEquals(2, v.get(17)); // after its transform: two primitives
		assertEquals(List.of(true, Color.RED.getRGB(), 42), v.subList(18, 21), "props, material mapped to the native one");
		int line = 25;
		assertEquals((byte) 2, v.get(line)); // a curve, as line segments
		assertEquals(List.of((byte) 1, 2, 0f, 0f, 0f, 2f, 0f, 0f), v.subList(line + 1, line + 9));
		assertTrue(v.containsAll(List.of(Color.GREEN.getRGB(), 9f, 5f, 6f, 7f)), "the point and its props");
		assertEquals(0, v.get(v.size() - 1), "no text");

		scene.removeObjects(gd);
		Native.manager.flush();
		assertEquals(0, NativeLib.countSceneObjects(scene.getKey()));
	}
}
