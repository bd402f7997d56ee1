package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.transform.TransformInfo;

/** A 1D primitive */
public interface ICurve extends IPrimitive {
	@Override
	ICurve transform(TransformInfo ti, int options);
	@Override
	ICurve optimize(IPointOptimizer pool);

	/** @return the curve traversed the other way */
	ICurve reverse();

	/** @return true if the curve ends where it starts */
	default boolean isClosed() {
		return false;
	}

	/** @return the curve as a closed curve, or null if it can't be closed */
	default ICurve close() {
		return isClosed() ? this : null;
	}

	/**
	 * @param errorTol greatest distance of the segments from the curve
	 * @return the curve as line segments (a {@link Mesh} of type {@link Mesh#LINES})
	 */
	Mesh getSegments(double errorTol);

	/** @return the point of the curve closest to p */
	Point3d project(Point3d p, double tol);
}
