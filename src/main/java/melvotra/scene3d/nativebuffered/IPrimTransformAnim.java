package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

/**
 * Native animation of the transforms of the primitives of a displayed geometry
 * (see {@link GeomDisplay#setTransformAnim(IPrimTransformAnim)}), referred to by its key.
 */
public interface IPrimTransformAnim extends Keyable {
}
