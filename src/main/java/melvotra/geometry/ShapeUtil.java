package melvotra.geometry;

import java.awt.geom.Arc2D;

/**
 * Helpers for 2D shapes in a y-up plane.
 */
public class ShapeUtil {

	/**
	 * Open circular arc about (cx, cy), in a plane whose y axis points up.
	 * @param start  start angle in radians, from the x axis
	 * @param extent size of the arc in radians
	 * @param ccw    true to sweep counter-clockwise from the start, false clockwise
	 */
	public static Arc2D.Double newCircularArc(double cx, double cy, double radius, double start, double extent, boolean ccw) {
		double sweep = ccw ? Math.abs(extent) : -Math.abs(extent);
		// Arc2D measures angles clockwise in y-up space, so negate them
		return new Arc2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius,
				-Math.toDegrees(start), -Math.toDegrees(sweep), Arc2D.OPEN);
	}
}
