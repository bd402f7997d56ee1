/*
 * Represents a rotation as a quaternion and implements the ITransform operations directly on it.
 * Axis-angle arguments are converted to a quaternion once, at construction, and the axis and angle
 * are recovered from its components on demand. Two rotations combine by quaternion multiplication,
 * and points and vectors are rotated by the same formula because there is no translation part.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.Intl;
import melvotra.geometry.Util3D;

public class RotateXform implements ITransform, Serializable {

	private static final long serialVersionUID = 1L;
	public final Quat4d rotation;
	public RotateXform(double x, double y, double z, double angle) {
		this(new AxisAngle4d(x, y, z, angle));
	}

	public RotateXform(AxisAngle4d rotation) {
		this(toQuat(rotation));
	}
	public RotateXform(Quat4d rotation) {
		this.rotation = rotation;

	}

	private static Quat4d toQuat(AxisAngle4d rotation) {
		Quat4d result = new Quat4d();
		result.set(rotation);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this ||
				(obj instanceof RotateXform) && ((RotateXform) obj).rotation.equals(rotation);
	}

	@Override
	public int hashCode() {
		return 0x239FA83 ^ rotation.hashCode();
	}

	@Override
	public Matrix4d toMatrix(boolean modifiable) {
		// Builds a fresh matrix on every call whatever modifiable says, so callers may always
		// change the result.
		Matrix4d mat = new Matrix4d();
		mat.set(rotation);
		return mat;
	}

	@Override
	public Matrix4d toVectorMatrix(boolean modifiable) {
		return toMatrix(modifiable);
	}

	@Override
	public TransformInfo getInfo() {
		// The negative-scale flag is supplied as false up front instead of being derived from a
		// determinant.
		return new TransformInfo(this, false);
	}


	public double getAngle() {
		// For a unit quaternion w equals cos(angle/2); for example, w ≈ 0.7071 gives
		// 2·acos(0.7071) ≈ π/2. The result lies between 0 and 2π.
		return 2d * Math.acos(rotation.w);
	}

	public Vector3d getAxis() {
		return getAxis(getAngle());
	}

	private Vector3d getAxis(double angle) {
		double sinHalfAngle = Math.sin(angle / 2d);
		// At angle 0 the sine is 0, so the axis comes out as the zero vector instead of dividing
		// by zero.
		double invSinAngle = sinHalfAngle == 0d ? 0d : 1d / sinHalfAngle;
		return new Vector3d(
				rotation.x * invSinAngle,
				rotation.y * invSinAngle,
				rotation.z * invSinAngle
				);
	}

	public AxisAngle4d getAxisAngle() {
		double angle = getAngle();
		Vector3d axis = getAxis(angle);
		return new AxisAngle4d(axis, angle);
	}


	@Override
	public ITransform concatenate(ITransform xform) {
		if (xform instanceof RotateXform) {
			RotateXform rxform = (RotateXform) xform;
			Quat4d newRot = new Quat4d();
			newRot.set(rotation);
			// The product is this rotation times the argument's, computed on a copy so neither
			// quaternion changes.
			newRot.mul(rxform.rotation);
			return new RotateXform(newRot);
		} else
			return ITransform.super.concatenate(xform);
	}

	@Override
	public ITransform invert() throws NoninvertibleTransformException {
		try {
			Quat4d inverted = new Quat4d();
			inverted.set(rotation);
			inverted.inverse();
			return new RotateXform(inverted);
		} catch (Throwable t) {
			throw new NoninvertibleTransformException(Intl.intl("Non-invertible rotation transform."));
		}
	}

	@Override
	public boolean isInvertible() {
		try {
			invert();
			return true;
		} catch (NoninvertibleTransformException e) {
			return false;
		}
	}


	@Override
	public ITransform optimize() {
		if (isIdentity())
			return IdentityXform.INSTANCE;
		return ITransform.super.optimize();
	}

	@Override
	public ITransformer getTransformer() {
		return new ITransformer() {

			public void transform(Point3d p) {
				transform((Tuple3d) p);
			}

			public void transform(Vector3d v) {
				transform((Tuple3d) v);
			}

			private void transform(Tuple3d v) {
				// First computes t = q·(0,v), the product of the rotation with the tuple taken as
				// a pure quaternion. The next three lines multiply t by the conjugate of q and
				// keep the vector part. Using the conjugate rather than the inverse gives a pure
				// rotation only for a unit quaternion.
				double tw =  - rotation.x * v.x - rotation.y * v.y - rotation.z * v.z;
				double tx =    rotation.w * v.x                     + rotation.y * v.z - rotation.z * v.y;
				double ty =    rotation.w * v.y - rotation.x * v.z                     + rotation.z * v.x;
				double tz =    rotation.w * v.z + rotation.x * v.y - rotation.y * v.x;
				v.x = -tw * rotation.x + tx * rotation.w - ty * rotation.z + tz * rotation.y;
				v.y = -tw * rotation.y + tx * rotation.z + ty * rotation.w - tz * rotation.x;
				v.z = -tw * rotation.z - tx * rotation.y + ty * rotation.x + tz * rotation.w;
			}

		};
	}


	@Override
	public boolean isIdentity() {
		return rotation.w == 1d;
	}



	@Override
	public String toString() {
		Vector3d axis = Util3D.safeNormalizeNew(getAxis(), 1e-9);
		double angle = getAngle();

		return String.format("Rotate: %s %s deg", axis, Double.toString(Math.toDegrees(angle)));

	}


}
