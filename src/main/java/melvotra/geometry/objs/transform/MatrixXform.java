/*
 * Represents a transform as one 4x4 matrix and answers the ITransform operations with vecmath
 * matrix arithmetic. The wrapped matrix is shared, not copied: toMatrix(false) hands out the live
 * instance, and every method that produces new values works on a toMatrix(true) copy.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.Intl;
import melvotra.geometry.GeomConstants;

public class MatrixXform implements ITransform {
	static final long serialVersionUID = 1L;
	public final Matrix4d xform;

	public MatrixXform(Matrix4d xform) {
		this.xform = xform;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Requires an exact class match, so a subclass instance is never equal to a plain
		// MatrixXform.
		if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		MatrixXform mxform = (MatrixXform) obj;
		return xform.equals(mxform.xform);
	}

	@Override
	public int hashCode() {
		return 176133938 + xform.hashCode();
	}

	@Override
	public Matrix4d toMatrix(boolean modifiable) {
		if (!modifiable)
			return xform;
		return new Matrix4d(xform);
	}

	@Override
	public ITransform concatenate(ITransform xform) {
		// The result is this matrix times the argument's matrix, computed on a copy so neither
		// operand changes.
		if (xform instanceof MatrixXform) {
			Matrix4d result = toMatrix(true);
			result.mul(((MatrixXform) xform).xform);
			return new MatrixXform(result);
		} else
			return ITransform.super.concatenate(xform);
	}


	@Override
	public ITransform invert() throws NoninvertibleTransformException {
		Matrix4d mat = toMatrix(true);
		try {
			mat.invert();
		} catch (Throwable t) {
			throw new NoninvertibleTransformException(Intl.intl("Non-invertible transform matrix."));
		}
		return new MatrixXform(mat);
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
		Matrix4d vXform = toVectorMatrix(false);
		return new ITransformer () {

			@Override
			public void transform(Point3d p) {
				MatrixXform.this.xform.transform(p);
			}

			@Override
			public void transform(Vector3d v) {
				vXform.transform(v);
			}
			
		};
	}


	@Override
	public boolean isIdentity() {
		// Compares every element exactly, so a matrix that is off only by rounding error does not
		// count as identity and optimize keeps it.
		return xform.equals(GeomConstants.IDENTITY4d);
	}

	@Override
	public String toString() {
		return String.format("Matrix: %s", xform.toString());
	}


}
