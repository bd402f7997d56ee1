package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * A plane in 3D: the points p with x*p.x + y*p.y + z*p.z + w = 0. The normal (x,y,z) is kept
 * of unit length, so that {@link #distance} is the signed distance along the normal. Only the
 * *Eq methods change a plane in place.
 */
public class Plane3d implements Serializable
{
	static final long serialVersionUID = 1L;

	public double x, y, z, w;

	/** The plane a*x + b*y + c*z + d = 0; (a,b,c) must not be zero. */
	public Plane3d(double a, double b, double c, double d) {
		double len = Math.sqrt(a * a + b * b + c * c);
		x = a / len;
		y = b / len;
		z = c / len;
		w = d / len;
	}

	/** The plane through the point, with the given (not necessarily unit) normal. */
	public Plane3d(Vector3d normal, Point3d point) {
		this(normal.x, normal.y, normal.z, -(normal.x * point.x + normal.y * point.y + normal.z * point.z));
	}

	/** @return the unit normal */
	public Vector3d getNormal() {
		return new Vector3d(x, y, z);
	}

	/** @return the signed distance of the point: positive on the side the normal points to */
	public double distance(Point3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	/** @return the point of the plane nearest to p */
	public Point3d projectOntoPlane(Point3d p) {
		double d = distance(p);
		return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
	}

	/** @return the same plane with the normal reversed */
	public Plane3d negate() {
		return new Plane3d(-x, -y, -z, -w);
	}

	/** Reverses the normal of this plane. */
	public void negateEq() {
		x = -x;
		y = -y;
		z = -z;
		w = -w;
	}

	/** @return the plane moved by the transform of points (planes transform by its inverse transpose) */
	public Plane3d transformBy(Matrix4d xform) {
		Matrix4d m = new Matrix4d(xform);
		m.invert();
		m.transpose();
		Vector4d v = new Vector4d(x, y, z, w);
		m.transform(v);
		return new Plane3d(v.x, v.y, v.z, v.w);
	}

	@Override
	public String toString() {
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
