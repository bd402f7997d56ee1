/*
 * Scene whose contents live on the native side: objects, cull hulls, draw properties and a model
 * transform are all sent as native calls. Object lists are split into renderables and scene
 * objects and sent in batches of at most 10000 per call. The transform is sent together with its
 * inverse, and reading it back returns null when none is set.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.vecmath.Matrix4d;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.io.TeciLogging;
import melvotra.io.nativexfer.Native;
import melvotra.util.Keyable;
import melvotra.util.theUtil;

public class ModelScene extends Scene {

	private static final long serialVersionUID = 556075574829411393L;

	private static final Logger LOGGER = Logger.getLogger(ModelScene.class.getSimpleName());

	private enum Methods {
		addRenderableObjects,
		removeRenderableObjects,
		addSceneObjects,
		removeSceneObjects,
		removeAllObjects,
		addCullBox,
		removeCullBox,
		removeAllCullBoxes,
		setRenderProps,
		getRenderProps,
		setTransform,
		getTransform,
	}

	private static final int MAX_ARR_SIZE = 10000;

	static {
		nb3dUtil.registerTypes();
	}

	public ModelScene() {
		// New scenes start with default SceneRenderOptions; the key/pointer constructor below sets
		// none.
		setDrawProps(new SceneRenderOptions());
	}

	protected ModelScene(Integer key, long cptr) {
		super(key, cptr);
	}

	private void exec(Methods method, Object ... args) {
		Native.manager.execMethod(ModelScene.class, this, method, args);
	}

	public void setTransform(Matrix4d xform) {
		Object[] args;
		// A null matrix and a singular one both send a lone false flag. Otherwise true is followed
		// by the matrix and its inverse, so the inverse is computed here, on the Java side.
		if (xform == null) {
			args = new Object[] {false};
		} else {
			Matrix4d inverse = invert(xform);
			args = inverse == null ? new Object[] {false} : new Object [] {true, xform, inverse};
		}
		exec(Methods.setTransform, args);
	}

	private static Matrix4d invert(Matrix4d xform) {
		Matrix4d inverse = new Matrix4d(xform);
		try {
			inverse.invert();
			return inverse;
		} catch (Throwable e) {
			TeciLogging.log(LOGGER, "Matrix is singular.Skipping transform.", e);
			return null;
		}
	}

	public Matrix4d getTransform() {
		// The reply begins with a flag, and false means no transform is set, so null is returned.
		return Native.manager.exec(ModelScene.class, this, Methods.getTransform, m -> {
			if (!m.readBoolean()) {
				return null;
			}
			return nb3dUtil.readMatrix(m);
		});
	}

	@Override
	public Class resolveNativeClass() {
		return ModelScene.class;
	}

	public void setDrawProps(SceneRenderOptions pdp) {
		exec(Methods.setRenderProps, pdp);
	}

	public SceneRenderOptions getDrawProps() {
		return Native.manager.execGet(ModelScene.class, this, Methods.getRenderProps, SceneRenderOptions.class);
	}

	public void addObjects(IDisplayable ... objs) {
		addObjects(Arrays.asList(objs));
	}

	public void addObjects(Collection<? extends IDisplayable> objs) {
		// The collection goes through theUtil.filter once with IRenderable and once with
		// ISceneObject, and renderables are sent first.
		addRenderableObjects(theUtil.filter(objs, IRenderable.class));
		addSceneObjects(theUtil.filter(objs, ISceneObject.class));
	}

	public void removeObjects(IDisplayable ... objs) {
		removeObjects(Arrays.asList(objs));
	}

	public void removeObjects(Collection<? extends IDisplayable> objs) {
		removeRenderableObjects(theUtil.filter(objs, IRenderable.class));
		removeSceneObjects(theUtil.filter(objs, ISceneObject.class));
	}

	public void addRenderableObjects(IRenderable ... objs) {
		addRenderableObjects(Arrays.asList(objs));
	}

	public void addRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(Methods.addRenderableObjects, objs);
	}

	public void removeRenderableObjects(IRenderable ... objs) {
		removeRenderableObjects(Arrays.asList(objs));
	}

	public void removeRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(Methods.removeRenderableObjects, objs);
	}

	public void addSceneObjects(ISceneObject ... objs) {
		addSceneObjects(Arrays.asList(objs));
	}

	public void addSceneObjects(Collection<? extends ISceneObject> objs) {
		execArrayMethod(Methods.addSceneObjects, objs);
	}

	public void removeSceneObjects(ISceneObject ... objs) {
		removeSceneObjects(Arrays.asList(objs));
	}

	public void removeSceneObjects(Collection<? extends ISceneObject> objs) {
		execArrayMethod(Methods.removeSceneObjects, objs);
	}

	public void removeAllObjects() {
		Native.manager.execMethod(ModelScene.class, this, Methods.removeAllObjects);
	}

	private void execArrayMethod(Methods method, Collection<? extends Keyable> objs) {
		// The batch count is the ceiling of size / 10000. For 25000 objects that is 2, plus 1 for
		// the remainder, giving batches of 10000, 10000 and 5000. An empty collection gives zero
		// batches and no native call.
		int numArrs = objs.size() / MAX_ARR_SIZE;
		if (objs.size() % MAX_ARR_SIZE != 0) {
			++numArrs;
		}
		Iterator<? extends Keyable> it = objs.iterator();
		int remaining = objs.size();
		// One array is reused across the full batches, and each call passes count alongside the
		// array.
		Object[] arr = new Object[Math.min(MAX_ARR_SIZE, remaining)];
		for (int i = 0; i < numArrs; ++i) {
			int count = Math.min(remaining, MAX_ARR_SIZE);
			// The last of several batches gets a fresh array sized exactly to count, 5000 in the
			// example above. A single batch needs none, because the initial array already has that
			// size.
			if (i == numArrs - 1 && i > 0) {
				arr = new Object[count];
			}
			for (int j = 0; j < count; ++j) {
				arr[j] = it.next();
			}
			remaining -= count;
			Native.manager.execMethod(ModelScene.class, this, method, count, arr);
		}
	}

	private static Object[] extractCHParams(ConvexHull ch) {
		// The layout is the plane count, then x, y, z and w of each plane. Two planes give 9
		// entries, with the first plane at offsets 1 to 4 and the second at 5 to 8.
		Object[] params = new Object[1 + (ch.getPlanes().length << 2)];
        params[0] = ch.getPlanes().length;
        for (int i = 0; i < ch.getPlanes().length; ++i) {
            Plane3d plane = ch.getPlanes()[i];
            int offset = (i << 2) + 1;
            params[offset + 0] = plane.x;
            params[offset + 1] = plane.y;
            params[offset + 2] = plane.z;
            params[offset + 3] = plane.w;
        }
		return params;
	}

	public void addCullBox(ConvexHull hull) {
		Object[] vals = extractCHParams(hull);
		Native.manager.execMethod(ModelScene.class, this, Methods.addCullBox, vals);
	}

	/**
	 * Removal sends the same plane values as addCullBox rather than an object key.
	 */
	public void removeCullBox(ConvexHull hull) {
		Object[] vals = extractCHParams(hull);
		Native.manager.execMethod(ModelScene.class, this, Methods.removeCullBox, vals);
	}

	public void removeAllCullBoxes() {
		Native.manager.execMethod(ModelScene.class, this, Methods.removeAllCullBoxes);
	}

}
