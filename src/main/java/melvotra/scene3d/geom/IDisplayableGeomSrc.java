package melvotra.scene3d.geom;

/**
 * Source of geometry to display.
 */
public interface IDisplayableGeomSrc {
	/** The geometry and its display properties, as shown in a display with the given properties. */
	DisplayGeom getDisplayGeom(IDisplayProps props);
}
