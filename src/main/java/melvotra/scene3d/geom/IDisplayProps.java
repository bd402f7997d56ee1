package melvotra.scene3d.geom;

/**
 * Properties of a display that affect how geometry and text sources produce what is shown.
 */
public interface IDisplayProps {
	/** Maximum distance between a curve and the polyline drawn for it. */
	double getCurveError();

	/** Maximum distance between a curved face and the triangles drawn for it. */
	double getFaceError();
}
