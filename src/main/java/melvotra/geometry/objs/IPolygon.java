/*
 * Planar face built from loops of points, where loop 0 is treated as the outer loop and getArea
 * subtracts the rest. Picking, classification, handles, boundary and vertex counting are handed to
 * PolyUtil. Projection works from the plane returned by getPlaneIfValid, and random point sampling
 * works from a triangulation. geometricallyEqual compares loops while allowing a different start
 * vertex and any order of the other loops.
 */
package melvotra.geometry.objs;

import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.TriSurface;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.BiIntPredicate;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public interface IPolygon extends IPlanarFace, IManipulatable {
	int getNumLoops();
	int getNumPoints(int loopIx);
	Point3d getPoint(int loopIx, int pointIx);

	/**
	 * Gets the normal, or a zero vector if it is {@link #getNormalIfValid invalid}.
	 * Use {@link #getNormalIfValid} (NOT this) to determine if {@link #getPlaneIfValid validity} holds.
	 * @param ccw true to get a right hand side normal, false for a left hand side normal (winding order)
	 */
	default Vector3d getNormal(boolean ccw) {
		// A null normal marks an invalid polygon and is turned into the zero vector.
		Vector3d normal = getNormalIfValid(ccw);
		if (normal != null) return normal;
		else return GeomConstants.VEC3D_ZERO;
	}

	/**
	 * Tests for geometric equality among polygons, where loops may start at different vertices
	 * and holes may be in any order.
	 * Uses a relatively simple brute-force algorithm, so this is not particularly fast.
	 * @param distTol linear tolerance
	 */
	default boolean geometricallyEqual(IPolygon poly, double distTol) {
		int nloops = getNumLoops();
		if (nloops != poly.getNumLoops()) return false;

		// Squared distances are compared, which avoids square roots.
		double distTolSq = distTol * distTol;

		// Loops match when their sizes agree, loop2 has a vertex within tolerance of loop1's first
		// vertex (the nearest one is chosen), and the rest match in order from there with
		// wraparound. Loop1 A,B,C against loop2 C,A,B starts at index 1 and wraps to index 0; the
		// reversed winding A,C,B fails.
		BiIntPredicate loopsMatch = (loop1, loop2) -> {
			int nVerts = getNumPoints(loop1);
			if (nVerts != poly.getNumPoints(loop2)) return false;
			if (nVerts == 0) return true;
			Point3d firstPoint = getPoint(loop1, 0);

			Optional<Pair<Integer,Double>> bestFirstMatch = IntStream.range(0, nVerts)
				.filter(v -> poly.getPoint(loop2, v).distanceSquared(firstPoint) <= distTolSq)
				.mapToObj(v -> new Pair<>(v, poly.getPoint(loop2, v).distanceSquared(firstPoint)))
				.min((p1,p2) -> Double.compare(p1.v2, p2.v2));
			if (bestFirstMatch.isEmpty()) return false;
			int l2Begin = bestFirstMatch.get().v1;

			// now that we have a starting position, we just match # of verts in order, rotating loop2's index
			for (int m=1, n=(l2Begin+1)%nVerts; m < nVerts; m++, n = (n+1)%nVerts) {
				Point3d p1 = getPoint(loop1, m), p2 = poly.getPoint(loop2, n);
				if (p1.distanceSquared(p2) > distTolSq) return false;
			}
			return true;
		};

		// Loop 0 is compared only with loop 0; the other loops may appear in any order.
		if (!loopsMatch.test(0, 0)) return false;
		BitSet matched2 = new BitSet(); // which loops in 'poly' have already been matched
		for (int m = 1; m < nloops; m++) { // loop 0 already known to match
			int thisLoop = m;
			// Takes the first unclaimed loop of poly that matches, and matched2 stops any loop
			// from being claimed twice.
			OptionalInt match = IntStream.range(1, nloops)
				.filter(i -> !matched2.get(i))
				.filter(i -> loopsMatch.test(thisLoop,i)).findFirst();
			if (match.isEmpty()) return false;
			matched2.set(match.getAsInt());
		}
		return true;
	}

	/** Gets the centroid of the 1st loop */
	default Point3d getCentroid() {
		// Holes are ignored.
		return Util3D.simplePolygonCentroid(getLoop(0));
	}

	default double getArea() {
		double area = 0;
		int nloops = getNumLoops();
		if (nloops >= 1) {
			IntToDoubleFunction getLoopArea = loopIx -> Util3D.simplePolygonArea(getLoop(loopIx));
			// Outer area minus each hole: an outer loop of 10 with holes of 2 and 3 gives 5; no
			// loops gives 0.
			area += getLoopArea.applyAsDouble(0);
			for (int m = 1; m < nloops; m++)
				area -= getLoopArea.applyAsDouble(m);
		}
		return area;
	}

	default List<Point3d> getLoop(int ix) {
		return theUtil.toList(i -> getPoint(ix, i), getNumPoints(ix));
	}

	/** @see #getNormal(boolean) */
	Vector3d getNormalIfValid(boolean ccw);

	@Override
	IPolygon transform(TransformInfo ti, int options);
	@Override
	IPolygon optimize(IPointOptimizer pool);

	@Override
	IPolygon flipOrient();

	@Override
	default void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
		PolyUtil.pickBox(source, 0, this, filter, region, isects);
	}

	@Override
	default void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> visFaceEdges, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		PolyUtil.pickPoints(source, 0, this, isects, filter, visFaceEdges, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	default Point3d project(Point3d p) {
		// Uses a no-op validate and a 1e-9 tolerance, and returns the origin when there is no
		// valid plane.
		IPointProjection projection = project(() -> { }, p, 1e-9);
		return projection == null ? new Point3d(0,0,0) : projection.get();
	}
	@Override
	default IPointProjection project(Runnable validate, Point3d p, double tolerance) {
		Plane3d plane = getPlaneIfValid(true);
		// Returns null when the polygon has no valid plane.
		if (plane == null) return null;
		Point3d projected = plane.projectOntoPlane(p);

		return new IPointProjection() {
			@Override
			public Point3d get() {
				return projected;
			}
			@Override
			public Vector3d getNormal(boolean ccw) {
				Vector3d normal = plane.getNormal();
				if (!ccw) normal.negate();
				return normal;
			}
			@Override
			public boolean isWithinBounds(double tolerance) {
				// Uses the tolerance passed here, not the one given to project.
				return IPolygon.this.classify(projected, tolerance).positive;
			}
		};
	}
	@Override
	default PointClassify classify(Point3d p, double tol) {
		return PolyUtil.classify(this, p, tol);
	}

	@Override
	default void generateManipHandles(Consumer<? super IHandle> handles) {
		PolyUtil.generateManipHandles(this, handles);
	}

	@Override
	default IPolygon toPoly(double edgeTol) {
		return this;
	}

	@Override
	default void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}

	default int getNumVerts() {
		return PolyUtil.getNumVerts(this);
	}

	@Override
	default boolean getBakeTransform() {
		return true;
	}

	default Supplier<Point3d> getPointGenerator(Random r) {
		// Samples are drawn from the triangulated surface, so every point lies on the polygon's
		// triangles.
		Mesh tris = triangulate(0);
		TriSurface gen = new TriSurface();
		gen.addTris(tris.vertices, tris.indices);
		return gen.getPointGenerator(r);
	}
	default Supplier<Point3d> getPointGenerator(Random r, boolean allowEdges, double tol) {
		Supplier<Point3d> gen = getPointGenerator(r);
		if (allowEdges) return gen;
		else return () -> {
			for (int m = 0; m < 10; m++) {
				Point3d p = gen.get();
				if (p != null) {
					PointClassify pc = classify(p, tol);
					if (pc == PointClassify.INSIDE) return p;
				}
			}
			return null;
		};
	}
}
