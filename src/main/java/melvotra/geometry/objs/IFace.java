package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/** A 2D primitive bounded by a sequence of segments */
public interface IFace extends IPrimitive {
	/**
	 * Covariant overrides, so a transformed or optimized face is still an IFace.
	 */
	@Override
	IFace transform(TransformInfo ti, int options);
	@Override
	IFace optimize(IPointOptimizer pool);

	/**
	 * Triangulates the face
	 * @param edgeTol linear parameter controlling accuracy with respect to the polygonal representation of the face
	 * @return the triangulation, along with a boolean specifying if this matches the original orientation
	 */
	Pair<Mesh, Boolean> triangulate(double edgeTol, boolean fixOrient);
	/** @see #triangulate(double, boolean) */
	default Mesh triangulate(double edgeTol) { return triangulate(edgeTol, true).v1; }

	/**
	 * Adds the curves bounding the face to the given list.
	 */
	void getBoundary(List<ICurve> boundary);

	/** Projects a point onto the face. */
	Point3d project(Point3d p);
	/** Projects a point onto the face, or returns null if no projection is possible. */
	IPointProjection project(Runnable validate, Point3d p, double tol);

	/** Classifies a point's position relative to the face */
	PointClassify classify(Point3d p, double tol);

	/** Creates a face with the same geometry but the opposite orientation */
	IFace flipOrient();


	/**
	 * INSIDE and ON_BOUNDARY are both positive, so a point on the boundary counts as within
	 * bounds.
	 */
	enum PointClassify {
		INSIDE(true),
		ON_BOUNDARY(true),
		OUTSIDE(false);

		public final boolean positive;

		private PointClassify(boolean positive) {
			this.positive = positive;
		}
	}

	/**
	 * Point projection result with a positive inside criterion.
	 */
	public static interface IPointProjection {
		/** @return the closest point */
		public Point3d get();
		/** @return true if {@link #get} is within the face's bounds, within a tolerance
		 * (i.e. {@link PointClassify#positive} of {@link IFace#classify}) */
		public boolean isWithinBounds(double tol);
		/** @param ccw true to get a positive normal */
		public Vector3d getNormal(boolean ccw);
	}
}
