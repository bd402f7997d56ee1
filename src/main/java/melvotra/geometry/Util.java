package melvotra.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Matrix helpers.
 */
public class Util {

	/** Rotation by the angle (radians, right-handed) about the axis (x, y, z) through the origin. */
	public static Matrix4d rotMat(double x, double y, double z, double angle) {
		Vector3d axis = new Vector3d(x, y, z);
		axis.normalize();
		Matrix4d m = new Matrix4d();
		m.set(new AxisAngle4d(axis, angle));
		return m;
	}

	/** Translation by (x, y, z). */
	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}
}
