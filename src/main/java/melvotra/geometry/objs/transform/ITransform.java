package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** An immutable 3D transform */
public interface ITransform extends Serializable {

	/**
	 * @param modifiable true if the caller will change the returned matrix (a copy is then returned)
	 * @return the 4x4 matrix of the transform (applied to column vectors)
	 */
	Matrix4d toMatrix(boolean modifiable);

	/** @return the matrix that transforms direction vectors: {@link #toMatrix} without translation */
	default Matrix4d toVectorMatrix(boolean modifiable) {
		Matrix4d mat = toMatrix(true);
		mat.m03 = mat.m13 = mat.m23 = 0;
		return mat;
	}

	/** @return the transform applying xform first, then this */
	default ITransform concatenate(ITransform xform) {
		if (xform.isIdentity()) return this;
		if (isIdentity()) return xform;
		Matrix4d mat = toMatrix(true);
		mat.mul(xform.toMatrix(false));
		return new MatrixXform(mat);
	}

	ITransform invert() throws NoninvertibleTransformException;

	boolean isInvertible();

	boolean isIdentity();

	/** @return a simpler equal transform, or this */
	default ITransform optimize() {
		return this;
	}

	/** @return an object applying the transform in place */
	default ITransformer getTransformer() {
		Matrix4d mat = toMatrix(false);
		Matrix4d vmat = toVectorMatrix(false);
		return new ITransformer() {
			@Override
			public void transform(Point3d p) {
				mat.transform(p);
			}
			@Override
			public void transform(Vector3d v) {
				vmat.transform(v);
			}
		};
	}

	/** @return the transform with its derived values cached */
	default TransformInfo getInfo() {
		return new TransformInfo(this);
	}

	/** Applies a transform to points and vectors in place */
	interface ITransformer {
		void transform(Point3d p);
		void transform(Vector3d v);

		/** @return a transformed copy of p */
		default Point3d transformNew(Point3d p) {
			Point3d result = new Point3d(p);
			transform(result);
			return result;
		}
	}
}
