package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;

/**
 * Base of the objects that exist in the native 3D scene.
 */
public abstract class Object3D extends ANativeObject {
	private static final long serialVersionUID = 1L;

	public Object3D() {
		super();
	}

	protected Object3D(Integer key, long cptr) {
		super(key, cptr);
	}
}
