package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * 3D intersection and proximity tests. Rays are given by a start point and a direction;
 * ray parameters are multiples of that direction.
 */
public class Inter3D
{
	/**
	 * @return the ray parameters {tEnter, tExit} where the ray crosses the box (widened by {@code tol}),
	 *  tEnter negative if the ray starts in the box; or null if the ray misses it
	 */
	public static double[] rayAABoxIsect(Point3d rayp, Vector3d raydir, Point3d min, Point3d max, double tol) {
		double[] p = { rayp.x, rayp.y, rayp.z };
		double[] d = { raydir.x, raydir.y, raydir.z };
		double[] lo = { min.x - tol, min.y - tol, min.z - tol };
		double[] hi = { max.x + tol, max.y + tol, max.z + tol };
		double t0 = Double.NEGATIVE_INFINITY, t1 = Double.POSITIVE_INFINITY;
		for (int m = 0; m < 3; m++) {
			if (d[m] == 0) {
				if (p[m] < lo[m] || p[m] > hi[m]) return null;
				continue;
			}
			double ta = (lo[m] - p[m]) / d[m], tb = (hi[m] - p[m]) / d[m];
			t0 = Math.max(t0, Math.min(ta, tb));
			t1 = Math.min(t1, Math.max(ta, tb));
		}
		if (t0 > t1 || t1 < 0) return null;
		return new double[] { t0, t1 };
	}

	/**
	 * Finds where a ray and a line segment come nearest.
	 * @param maxDist largest ray parameter considered
	 * @param tol below this sine of their angle the ray and segment are parallel
	 * @return {ray parameter, segment parameter in [0, 1]}, or null if the nearest point is behind the ray,
	 *  past {@code maxDist}, or the ray and segment are parallel
	 */
	public static double[] rayLineSegProximityT(Point3d rayBegin, Vector3d rayDirN, double maxDist,
			Point3d p1, Point3d p2, double tol) {
		Vector3d u = rayDirN;
		Vector3d v = Util3D.vector(p1, p2);
		Vector3d w = Util3D.vector(p1, rayBegin);
		double a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
		double denom = a * c - b * b;
		if (c == 0 || denom <= tol * tol * a * c) return null;
		double s = (a * e - b * d) / denom;
		s = Math.max(0, Math.min(1, s));
		//nearest ray point to the clamped segment point
		Point3d q = Util3D.linesegPoint(p1, p2, s);
		double t = Util3D.vector(rayBegin, q).dot(u) / a;
		if (t < 0 || t > maxDist) return null;
		return new double[] { t, s };
	}

	/** @return the point of the segment p1-p2 nearest {@code p} */
	public static Point3d nearestPointOnLineSeg(Point3d p1, Point3d p2, Point3d p) {
		double t = Util3D.tOnLineSeg(p1, p2, p);
		return Util3D.linesegPoint(p1, p2, Math.max(0, Math.min(1, t)));
	}

	/**
	 * @param maxDist largest ray parameter considered
	 * @param tol below this |cosine| between ray and plane normal the ray is parallel to the plane
	 * @return where the ray meets the plane, or null
	 */
	public static Point3d rayPlaneIntersection(Point3d rayBegin, Vector3d rayDirN, double maxDist, Plane3d plane, double tol) {
		Vector3d n = new Vector3d(plane.x, plane.y, plane.z);
		double denom = n.dot(rayDirN);
		if (Math.abs(denom) <= tol * n.length() * rayDirN.length()) return null;
		double t = -(n.x * rayBegin.x + n.y * rayBegin.y + n.z * rayBegin.z + plane.w) / denom;
		if (t < 0 || t > maxDist) return null;
		return Util3D.linePoint(rayBegin, rayDirN, t);
	}
}
