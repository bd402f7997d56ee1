package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IFace.PointClassify;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;

/** Polygon algorithms shared by the {@link IPolygon} implementations */
public class PolyUtil {
	private PolyUtil() { }

	public static int getNumVerts(IPolygon poly) {
		int count = 0;
		for (int m = 0; m < poly.getNumLoops(); m++)
			count += poly.getNumPoints(m);
		return count;
	}

	/** Adds each loop of the polygon as a closed chain of line segments */
	public static void getBoundary(List<ICurve> boundary, IPolygon poly) {
		for (int m = 0; m < poly.getNumLoops(); m++) {
			int n = poly.getNumPoints(m);
			ICurve[] segs = new ICurve[n];
			for (int v = 0; v < n; v++)
				segs[v] = new LineSeg(poly.getPoint(m, v), poly.getPoint(m, (v + 1) % n));
			boundary.add(new PolyCurve(segs));
		}
	}

	/**
	 * Classifies a point against a polygon with holes (loops after the first).
	 * @param tol greatest distance from the plane and the edges
	 */
	public static PointClassify classify(IPolygon poly, Point3d p, double tol) {
		Plane3d plane = poly.getPlaneIfValid(true);
		if (plane == null) return PointClassify.OUTSIDE;
		if (Math.abs(plane.x * p.x + plane.y * p.y + plane.z * p.z + plane.w) > tol) return PointClassify.OUTSIDE;

		double tolSq = tol * tol;
		for (int m = 0; m < poly.getNumLoops(); m++) {
			int n = poly.getNumPoints(m);
			for (int v = 0; v < n; v++) {
				Point3d near = Inter3D.nearestPointOnLineSeg(poly.getPoint(m, v), poly.getPoint(m, (v + 1) % n), p);
				if (near.distanceSquared(p) <= tolSq) return PointClassify.ON_BOUNDARY;
			}
		}

		// even-odd rule in the coordinate plane most parallel to the polygon
		int drop = dominantAxis(new Vector3d(plane.x, plane.y, plane.z));
		double px = coord(p, drop, 0), py = coord(p, drop, 1);
		boolean inside = false;
		for (int m = 0; m < poly.getNumLoops(); m++) {
			int n = poly.getNumPoints(m);
			for (int v = 0, w = n - 1; v < n; w = v++) {
				Point3d a = poly.getPoint(m, v), b = poly.getPoint(m, w);
				double ax = coord(a, drop, 0), ay = coord(a, drop, 1), bx = coord(b, drop, 0), by = coord(b, drop, 1);
				if ((ay > py) != (by > py) && px < ax + (py - ay) * (bx - ax) / (by - ay))
					inside = !inside;
			}
		}
		return inside ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}

	/** @return the axis (0-2) of the normal's largest component */
	private static int dominantAxis(Vector3d n) {
		double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
		return ax >= ay && ax >= az ? 0 : ay >= az ? 1 : 2;
	}

	/** @return coordinate ix (0 or 1) of p with the axis drop left out */
	private static double coord(Point3d p, int drop, int ix) {
		int axis = ix == 0 ? (drop == 0 ? 1 : 0) : (drop == 2 ? 1 : 2);
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	/**
	 * Triangulates a simple polygon by ear clipping.
	 * @param normal the polygon's normal by the right hand rule of its winding
	 * @return vertex index triples into loop, each wound like the loop
	 */
	public static int[] triangulate(List<Point3d> loop, Vector3d normal) {
		int n = loop.size();
		if (n < 3) return new int[0];
		List<Integer> remaining = new ArrayList<>(n);
		for (int m = 0; m < n; m++) remaining.add(m);
		int[] tris = new int[3 * (n - 2)];
		int t = 0;
		while (remaining.size() > 3) {
			int size = remaining.size(), ear = 0;
			for (int m = 0; m < size; m++) {
				if (isEar(loop, remaining, m, normal)) {
					ear = m;
					break;
				}
			}
			tris[t++] = remaining.get((ear + size - 1) % size);
			tris[t++] = remaining.get(ear);
			tris[t++] = remaining.get((ear + 1) % size);
			remaining.remove(ear);
		}
		tris[t++] = remaining.get(0);
		tris[t++] = remaining.get(1);
		tris[t] = remaining.get(2);
		return tris;
	}

	private static boolean isEar(List<Point3d> loop, List<Integer> remaining, int m, Vector3d normal) {
		int size = remaining.size();
		int ia = remaining.get((m + size - 1) % size), ib = remaining.get(m), ic = remaining.get((m + 1) % size);
		Point3d a = loop.get(ia), b = loop.get(ib), c = loop.get(ic);
		if (turn(a, b, c, normal) <= 0) return false; // reflex or degenerate corner
		for (int ix : remaining) {
			if (ix == ia || ix == ib || ix == ic) continue;
			Point3d p = loop.get(ix);
			if (turn(a, b, p, normal) >= 0 && turn(b, c, p, normal) >= 0 && turn(c, a, p, normal) >= 0) return false;
		}
		return true;
	}

	/** @return positive if a-b-c turns left about the normal */
	private static double turn(Point3d a, Point3d b, Point3d c, Vector3d normal) {
		return Util3D.cross(Util3D.vector(a, b), Util3D.vector(b, c)).dot(normal);
	}

	/** Box picks a polygon: the face (or its edges or corners, as the filter allows) when its boundary meets the region */
	public static void pickBox(Object source, int primIx, IPolygon poly, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
		boolean faces = filter.acceptGeomType(source, GeomType.FACE);
		boolean edges = faces || filter.acceptGeomType(source, GeomType.EDGE);
		boolean verts = filter.acceptGeomType(source, GeomType.EDGE_VERTEX);
		boolean hit = false;
		for (int m = 0; m < poly.getNumLoops() && !hit; m++) {
			int n = poly.getNumPoints(m);
			for (int v = 0; v < n && !hit; v++) {
				Point3d p1 = poly.getPoint(m, v);
				hit = (edges && region.intersectsLineSeg(p1, poly.getPoint(m, (v + 1) % n), 1e-6))
					|| (verts && region.contains(p1, 1e-6));
			}
		}
		if (!hit) return;
		if (faces) isects.addFace(source, primIx, IPrimitive.NO_ELEMENTS);
		else isects.addNonFace(source, primIx, IPrimitive.NO_ELEMENTS);
	}

	/** Ray picks a polygon's corners, edges (unless visFaceEdges hides them) and face */
	public static void pickPoints(Object source, int primIx, IPolygon poly, IIsectCollector isects, IIsectFilter filter,
			IElemSource<Boolean> visFaceEdges, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		if (!tester.test(poly.getBoundingBox(new AABox())).positive) return;

		boolean verts = filter.acceptGeomType(source, GeomType.EDGE_VERTEX);
		boolean edges = filter.acceptGeomType(source, GeomType.EDGE) && !Boolean.FALSE.equals(visFaceEdges.get(primIx));
		for (int m = 0; m < poly.getNumLoops(); m++) {
			int n = poly.getNumPoints(m);
			for (int v = 0; v < n; v++) {
				Point3d p1 = poly.getPoint(m, v);
				if (verts) isects.addNonFace(source, p1, GeomType.EDGE_VERTEX, primIx, IPrimitive.NO_ELEMENTS);
				if (edges) {
					Point3d p2 = poly.getPoint(m, (v + 1) % n);
					double[] isect = Inter3D.rayLineSegProximityT(rayBegin, rayDirN, maxDist, p1, p2, 1e-6);
					if (isect != null)
						isects.addNonFace(source, Util3D.linesegPoint(p1, p2, isect[1]), GeomType.EDGE, primIx, IPrimitive.NO_ELEMENTS);
				}
			}
		}

		if (!filter.acceptGeomType(source, GeomType.FACE)) return;
		Plane3d plane = poly.getPlaneIfValid(true);
		if (plane == null) return;
		Point3d p = Inter3D.rayPlaneIntersection(rayBegin, rayDirN, maxDist, plane, 1e-9);
		if (p != null && classify(poly, p, 1e-9).positive)
			isects.addFace(source, p, primIx, () -> poly, plane::getNormal, IPrimitive.NO_ELEMENTS);
	}

	/**
	 * Offers a handle per corner of a single loop four sided polygon (rebuilt as a {@link Quad}),
	 * moving the corner within the polygon's plane. Other polygons offer none.
	 */
	public static void generateManipHandles(IPolygon poly, Consumer<? super IHandle> handles) {
		if (poly.getNumLoops() != 1 || poly.getNumPoints(0) != 4) return;
		for (int m = 0; m < 4; m++)
			handles.accept(new QuadVertHandle(poly, m));
	}

	private static class QuadVertHandle implements IHandle {
		private IPolygon d_geom;
		private final int d_ix;

		QuadVertHandle(IPolygon geom, int ix) {
			d_geom = geom;
			d_ix = ix;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof QuadVertHandle && ((QuadVertHandle)obj).d_ix == d_ix);
		}

		@Override
		public int hashCode() {
			return d_ix;
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(d_geom.getPoint(0, d_ix)));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			Plane3d plane = d_geom.getPlaneIfValid(true);
			return plane == null ? null : new PlanarConstraint(plane);
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) { }

		@Override
		public Object modify(IsectInfo constraintInfo, Point3d newLoc) {
			Point3d[] pts = new Point3d[4];
			for (int m = 0; m < 4; m++)
				pts[m] = m == d_ix ? newLoc : d_geom.getPoint(0, m);
			d_geom = new Quad(pts[0], pts[1], pts[2], pts[3]);
			return d_geom;
		}

		@Override
		public Object end() {
			return d_geom;
		}
	}
}
