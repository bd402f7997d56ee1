package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import melvotra.geometry.Plane3d;

/** Factories of common transforms */
public class TransformUtil {
	public static final ITransform IDENTITY = IdentityXform.INSTANCE;
	public static final TransformInfo IDENTITY_INFO = IDENTITY.getInfo();

	private TransformUtil() { }

	public static ITransform translate(double x, double y, double z) {
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		mat.m03 = x;
		mat.m13 = y;
		mat.m23 = z;
		return new MatrixXform(mat);
	}

	/** @return a rotation by angle (radians, right hand rule) about the axis (x,y,z) through the origin */
	public static ITransform rotate(double x, double y, double z, double angle) {
		return new RotateXform(x, y, z, angle);
	}

	/** @return the reflection through the plane */
	public static ITransform mirror(Plane3d plane) {
		double a = plane.x, b = plane.y, c = plane.z;
		double lenSq = a*a + b*b + c*c;
		double s = 2 / lenSq, d = plane.w;
		Matrix4d mat = new Matrix4d(
			1 - s*a*a, -s*a*b, -s*a*c, -s*a*d,
			-s*b*a, 1 - s*b*b, -s*b*c, -s*b*d,
			-s*c*a, -s*c*b, 1 - s*c*c, -s*c*d,
			0, 0, 0, 1);
		return new MatrixXform(mat);
	}
}
