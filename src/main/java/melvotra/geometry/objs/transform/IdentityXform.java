package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The transform that changes nothing */
public final class IdentityXform implements ITransform {
	private static final long serialVersionUID = 1L;

	public static final IdentityXform INSTANCE = new IdentityXform();

	private static final ITransformer s_transformer = new ITransformer() {
		@Override
		public void transform(Point3d p) { }
		@Override
		public void transform(Vector3d v) { }
	};

	private IdentityXform() { }

	private Object readResolve() {
		return INSTANCE;
	}

	@Override
	public Matrix4d toMatrix(boolean modifiable) {
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		return mat;
	}

	@Override
	public Matrix4d toVectorMatrix(boolean modifiable) {
		return toMatrix(modifiable);
	}

	@Override
	public ITransform concatenate(ITransform xform) {
		return xform;
	}

	@Override
	public ITransform invert() {
		return this;
	}

	@Override
	public boolean isInvertible() {
		return true;
	}

	@Override
	public boolean isIdentity() {
		return true;
	}

	@Override
	public ITransformer getTransformer() {
		return s_transformer;
	}

	@Override
	public String toString() {
		return "Identity";
	}
}
