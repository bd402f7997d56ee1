package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A convex region: the intersection of the half spaces behind a set of planes (the side their
 * normals point away from). Used e.g. for box picking and for culling in the scene.
 */
public class ConvexHull implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Where a point lies relative to a region. */
	public enum PointClassify {
		INSIDE, ON, OUTSIDE
	}

	private final Plane3d[] d_planes;

	/** @param planes the bounding planes, normals pointing outwards */
	public ConvexHull(Plane3d... planes) {
		d_planes = planes.clone();
	}

	public Plane3d[] getPlanes() {
		return d_planes;
	}

	/** @return where the point lies, points within tol of a bounding plane being ON it */
	public PointClassify classify(Point3d p, double tol) {
		PointClassify result = PointClassify.INSIDE;
		for(Plane3d plane : d_planes) {
			double d = plane.distance(p);
			if(d > tol) {
				return PointClassify.OUTSIDE;
			}
			if(d >= -tol) {
				result = PointClassify.ON;
			}
		}
		return result;
	}

	/** @return true if the point is inside or within tol of the region */
	public boolean contains(Point3d p, double tol) {
		return classify(p, tol) != PointClassify.OUTSIDE;
	}

	/** @return true if some part of the segment p1-p2 is inside or within tol of the region */
	public boolean intersectsLineSeg(Point3d p1, Point3d p2, double tol) {
		// clip the parameter range [t0,t1] of p1 + t*(p2-p1) against each plane
		double t0 = 0, t1 = 1;
		for(Plane3d plane : d_planes) {
			double d1 = plane.distance(p1) - tol;
			double d2 = plane.distance(p2) - tol;
			if(d1 > 0 && d2 > 0) {
				return false;
			}
			if(d1 > 0) {
				t0 = Math.max(t0, d1 / (d1 - d2));
			}
			else if(d2 > 0) {
				t1 = Math.min(t1, d1 / (d1 - d2));
			}
			if(t0 > t1) {
				return false;
			}
		}
		return true;
	}
}
