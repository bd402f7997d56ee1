package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

/**
 * Native object a {@link ModelScene} can display: an {@link IRenderable} or an {@link ISceneObject}.
 */
public interface IDisplayable extends Keyable {
}
