package melvotra.geometry;

import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * 3D vector, point and polygon utilities. Unless told otherwise, functions return new objects
 * and leave their arguments unchanged.
 */
public class Util3D
{
	/** @return the vector from {@code from} to {@code to} */
	public static Vector3d vector(Point3d from, Point3d to) {
		return new Vector3d(to.x - from.x, to.y - from.y, to.z - from.z);
	}

	/** @return the unit vector from {@code from} to {@code to} */
	public static Vector3d vectorN(Point3d from, Point3d to) {
		return normalize(vector(from, to));
	}

	/** @return {@code v} scaled to unit length */
	public static Vector3d normalize(Vector3d v) {
		Vector3d n = new Vector3d(v);
		n.normalize();
		return n;
	}

	/**
	 * Normalizes {@code v} in place unless its length is at most {@code tol}.
	 * @return the length before normalizing, or 0 if it was at most {@code tol} ({@code v} is then unchanged)
	 */
	public static double safeNormalize(Vector3d v, double tol) {
		double len = v.length();
		if (len <= tol || len == 0) return 0;
		v.scale(1 / len);
		return len;
	}

	/** @return a normalized copy of {@code v}, or an unchanged copy if its length is at most {@code tol} */
	public static Vector3d safeNormalizeNew(Vector3d v, double tol) {
		Vector3d n = new Vector3d(v);
		safeNormalize(n, tol);
		return n;
	}

	public static Point3d add(Point3d p, Tuple3d v) {
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Point3d sub(Point3d p, Tuple3d v) {
		return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
	}

	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return c;
	}

	public static Vector3d scale(Vector3d v, double s) {
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	/**
	 * @return the angle in (-pi, pi] that turns {@code v1} to {@code v2} about {@code axis} (right hand rule)
	 */
	public static double angle(Vector3d v1, Vector3d v2, Vector3d axis) {
		Vector3d c = cross(v1, v2);
		double sin = c.dot(axis);
		double alen = axis.length();
		if (alen > 0) sin /= alen;
		return Math.atan2(sin, v1.dot(v2));
	}

	/** @return true if the two unit vectors are perpendicular within {@code tol} */
	public static boolean testPerpendicular(Vector3d v1, Vector3d v2, double tol) {
		return Math.abs(v1.dot(v2)) <= tol;
	}

	/** @return {@code p} transformed as a point */
	public static Point3d xform(Matrix4d xform, Point3d p) {
		Point3d result = new Point3d();
		xform.transform(p, result);
		return result;
	}

	/** @return {@code v} transformed as a direction (translation ignored) */
	public static Vector3d xform(Matrix4d xform, Vector3d v) {
		Vector3d result = new Vector3d();
		xform.transform(v, result);
		return result;
	}

	/** @return p + t * dir */
	public static Point3d linePoint(Point3d p, Vector3d dir, double t) {
		return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
	}

	/** @return the point at parameter {@code t} from {@code p1} (t=0) to {@code p2} (t=1) */
	public static Point3d linesegPoint(Point3d p1, Point3d p2, double t) {
		return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
	}

	/** @return the parameter of {@code p} projected on the line p1 (t=0) to p2 (t=1), not clamped */
	public static double tOnLineSeg(Point3d p1, Point3d p2, Point3d p) {
		double dx = p2.x - p1.x, dy = p2.y - p1.y, dz = p2.z - p1.z;
		double lenSq = dx * dx + dy * dy + dz * dz;
		if (lenSq == 0) return 0;
		return ((p.x - p1.x) * dx + (p.y - p1.y) * dy + (p.z - p1.z) * dz) / lenSq;
	}

	/** @return the Newell normal of a polygon: right hand rule direction, length twice the area */
	private static Vector3d newellNormal(List<Point3d> poly) {
		Vector3d n = new Vector3d();
		int size = poly.size();
		for (int m = 0; m < size; m++) {
			Point3d a = poly.get(m), b = poly.get((m + 1) % size);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** @return the area of a simple planar polygon */
	public static double simplePolygonArea(List<Point3d> poly) {
		return newellNormal(poly).length() / 2;
	}

	/** @return the area centroid of a simple planar polygon, or its vertex average if it has no area */
	public static Point3d simplePolygonCentroid(List<Point3d> poly) {
		Vector3d normal = newellNormal(poly);
		Point3d centroid = new Point3d();
		double areaSum = 0;
		Point3d p0 = poly.get(0);
		for (int m = 1; m + 1 < poly.size(); m++) {
			Point3d p1 = poly.get(m), p2 = poly.get(m + 1);
			//signed area of the fan triangle, along the polygon normal
			double area = cross(vector(p0, p1), vector(p0, p2)).dot(normal);
			centroid.x += area * (p0.x + p1.x + p2.x) / 3;
			centroid.y += area * (p0.y + p1.y + p2.y) / 3;
			centroid.z += area * (p0.z + p1.z + p2.z) / 3;
			areaSum += area;
		}
		if (areaSum == 0) {
			centroid.set(0, 0, 0);
			for (Point3d p : poly) centroid.add(p);
			centroid.scale(1.0 / poly.size());
			return centroid;
		}
		centroid.scale(1 / areaSum);
		return centroid;
	}

	/**
	 * @param ccw true for the normal by the right hand rule of the winding order, false for the opposite
	 * @return the plane of a simple polygon, or null if the polygon is degenerate (no area)
	 */
	public static Plane3d simplePolygonPlane(List<Point3d> poly, boolean ccw) {
		if (poly.size() < 3) return null;
		Vector3d normal = newellNormal(poly);
		double maxLenSq = 0;
		Point3d center = new Point3d();
		for (int m = 0; m < poly.size(); m++) {
			maxLenSq = Math.max(maxLenSq, poly.get(m).distanceSquared(poly.get((m + 1) % poly.size())));
			center.add(poly.get(m));
		}
		if (normal.length() <= 1e-9 * maxLenSq) return null;
		normal.normalize();
		if (!ccw) normal.negate();
		center.scale(1.0 / poly.size());
		return new Plane3d(normal, center);
	}

	/** @return a point uniformly distributed in the triangle */
	public static Point3d getRandomPointInTri(Point3d p1, Point3d p2, Point3d p3, Random rgen) {
		double r1 = rgen.nextDouble(), r2 = rgen.nextDouble();
		if (r1 + r2 > 1) {
			r1 = 1 - r1;
			r2 = 1 - r2;
		}
		return new Point3d(
			p1.x + r1 * (p2.x - p1.x) + r2 * (p3.x - p1.x),
			p1.y + r1 * (p2.y - p1.y) + r2 * (p3.y - p1.y),
			p1.z + r1 * (p2.z - p1.z) + r2 * (p3.z - p1.z));
	}
}
