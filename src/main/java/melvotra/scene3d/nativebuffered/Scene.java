package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;

/**
 * Native scene: the objects a view renders together.
 */
public abstract class Scene extends ANativeObject {

	private static final long serialVersionUID = -7049000271530431286L;

	protected Scene() {
		super();
	}

	protected Scene(Integer key, long cptr) {
		super(key, cptr);
	}

}
