package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;

/**
 * Native object of a scene's graph (e.g. displayed geometry), which the scene culls and draws.
 */
public abstract class ISceneObject extends ANativeObject implements IDisplayable {

	private static final long serialVersionUID = 2200318339651797420L;

	protected ISceneObject() {
		super();
	}

}
