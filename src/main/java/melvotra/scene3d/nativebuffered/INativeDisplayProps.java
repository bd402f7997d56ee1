package melvotra.scene3d.nativebuffered;

import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;

/**
 * Display properties of a native display, which also maps materials to their native counterparts.
 */
public interface INativeDisplayProps extends IDisplayProps {
	/** The native object representing the material in this display. */
	Object getNativeMat(IMaterial mat);
}
