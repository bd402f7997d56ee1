package melvotra.geometry.objs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;

public class GeomObjsTest {
	/** Records ray pick hits as "TYPE primIx (x, y, z)" */
	public static class Hits implements IIsectCollector {
		public final List<String> hits = new ArrayList<>();
		@Override
		public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
			hits.add(type + " " + primIx + " " + p);
		}
		@Override
		public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements) {
			hits.add(GeomType.FACE + " " + primIx + " " + p);
		}
		@Override
		public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
			hits.add("INFINITE " + p);
		}
		@Override
		public void validate() { }
	}

	public static ITest<AABox> rayTest(Point3d begin, Vector3d dir) {
		return box -> box.isValid() && Inter3D.rayAABoxIsect(begin, dir, box.getMin(), box.getMax(), 1e-6) != null
			? Containment.INTERSECTS : Containment.OUTSIDE;
	}

	/** @return a filter accepting only these types */
	static IIsectFilter only(GeomType... types) {
		return (src, type) -> List.of(types).contains(type);
	}

	static IIsectFilter filter(SnapMode mode) {
		return (src, type) -> mode.acceptGeomType(type);
	}

	static List<String> pick(IGeom geom, IIsectFilter filter, Point3d begin, Vector3d dir) {
		Hits hits = new Hits();
		geom.pickPoints(hits, filter, "src", Elements.ALL_CREASE, begin, dir, 100, rayTest(begin, dir));
		return hits.hits;
	}

	final GeomGroup group = new GeomGroup(List.of(
		new Point(new Point3d(1, 2, 3)),
		new LineSeg(new Point3d(0, 0, 0), new Point3d(4, 0, 0)),
		new AARectangle(AARectangle.Z, 0, 0, 0, 1, 1, false)));

	@Test
	void boundsClosestPointsAndMeshes() {
		AABox bounds = group.getBoundingBox(new AABox());
		assertEquals(new Point3d(0, 0, 0), bounds.getMin());
		assertEquals(new Point3d(4, 2, 3), bounds.getMax());
		assertEquals(3, group.getNumPrims(7));
		assertEquals(1, group.getNumPrims(IPrimitive.FACE));
		List<Byte> types = new ArrayList<>();
		group.iteratePrimTypes(1).forEachRemaining(types::add);
		assertEquals(List.of((byte)IPrimitive.CURVE, (byte)IPrimitive.FACE), types);

		assertEquals(new Point3d(4, 0, 0), new LineSeg(new Point3d(0, 0, 0), new Point3d(4, 0, 0)).project(new Point3d(7, 1, 0), 1e-9));
		PolyCurve curve = new PolyCurve(new LineSeg(new Point3d(0, 0, 0), new Point3d(1, 0, 0)), new LineSeg(new Point3d(1, 0, 0), new Point3d(1, 1, 0)));
		assertEquals(new Point3d(1, 0.5, 0), curve.project(new Point3d(3, 0.5, 0), 1e-9));
		assertEquals(new Point3d(0, 0, 7), new Sphere(new Point3d(0, 0, 5), 2).project(new Point3d(0, 0, 9)));

		Mesh segs = curve.getSegments(0.01);
		assertEquals(Mesh.LINES, segs.type);
		assertArrayEquals(new int[] {0, 1, 2, 3}, segs.indices);
		assertEquals(new Point3d(1, 1, 0), segs.vertices[3]);

		Mesh tris = new AARectangle(AARectangle.X, 2, 0, 0, 3, 1, false).triangulate(0);
		assertEquals(Mesh.TRIANGLES, tris.type);
		assertEquals(6, tris.indices.length);
		assertEquals(3, PolygonTest.area(tris, new Vector3d(1, 0, 0)), 1e-12);
	}

	@Test
	void rayPickHitsCollectedWithPrimIndicesAndSnapMode() {
		Point3d begin = new Point3d(0.25, 0.5, 5);
		Vector3d down = new Vector3d(0, 0, -1);
		// the ray passes by the point and segment's bounds: only the rectangle (prim 2) is tested
		assertEquals(List.of(
			"EDGE_VERTEX 2 (0.0, 0.0, 0.0)", "EDGE_VERTEX 2 (1.0, 0.0, 0.0)",
			"EDGE_VERTEX 2 (1.0, 1.0, 0.0)", "EDGE_VERTEX 2 (0.0, 1.0, 0.0)"), pick(group, only(GeomType.VERTEX, GeomType.EDGE_VERTEX), begin, down));

		List<String> any = pick(group, filter(SnapMode.ANY), begin, down);
		assertTrue(any.contains("EDGE 2 (0.0, 0.5, 0.0)"), any.toString());
		assertTrue(any.contains("FACE 2 (0.25, 0.5, 0.0)"), any.toString());
		assertEquals(9, any.size());
		assertEquals(List.of(), pick(group, filter(SnapMode.NONE), begin, down));

		// a ray along the segment's line: its ends and nearest edge point; PolyCurve reports its curves as prim 0
		PolyCurve curve = new PolyCurve(new LineSeg(new Point3d(0, 0, 0), new Point3d(4, 0, 0)));
		List<String> onSeg = pick(new GeomGroup(List.of(new Point(new Point3d(9, 9, 9)), curve)), only(GeomType.VERTEX, GeomType.EDGE_VERTEX, GeomType.EDGE), new Point3d(3, 0, 5), down);
		assertEquals(List.of("EDGE_VERTEX 1 (0.0, 0.0, 0.0)", "EDGE_VERTEX 1 (4.0, 0.0, 0.0)", "EDGE 1 (3.0, 0.0, 0.0)"), onSeg);
	}

	static List<String> pickBox(IGeom geom, IIsectFilter filter, ConvexHull region) throws CancelObjectPicking {
		List<String> hits = new ArrayList<>();
		geom.pickBox("src", Elements.ALL_CREASE, filter, region, new IBoxCollector() {
			@Override
			public void addFace(Object source, int primIx, IPrimElements elements) {
				hits.add("FACE " + primIx);
			}
			@Override
			public void addNonFace(Object source, int primIx, IPrimElements elements) {
				hits.add("NONFACE " + primIx);
			}
		});
		return hits;
	}

	@Test
	void boxPickThroughCollectors() throws CancelObjectPicking {
		// x in [0.5, 5], y in [-1, 0.5], |z| <= 1: crosses the segment and the rectangle's lower edge, misses the point
		ConvexHull region = new ConvexHull(new Plane3d(1, 0, 0, -5), new Plane3d(-1, 0, 0, 0.5), new Plane3d(0, 1, 0, -0.5),
			new Plane3d(0, -1, 0, -1), new Plane3d(0, 0, 1, -1), new Plane3d(0, 0, -1, -1));
		assertEquals(List.of("NONFACE 1", "FACE 2"), pickBox(group, filter(SnapMode.ANY), region));
		assertEquals(List.of("NONFACE 2"), pickBox(group, only(GeomType.VERTEX, GeomType.EDGE_VERTEX), region), "only the rectangle has a corner inside");
		assertEquals(List.of("NONFACE 0"), pickBox(new PolyCurve(new LineSeg(new Point3d(9, 9, 9), new Point3d(8, 8, 8)),
			new LineSeg(new Point3d(0, 0, 0), new Point3d(4, 0, 0))), filter(SnapMode.ANY), region));
	}

	@Test
	void findAndOptimizeThroughGroups() {
		List<String> found = new ArrayList<>();
		AABox region = new AABox(-1, -1, -1, 2, 2, 0.5);
		group.find(region, (fp, ctmt) -> found.add(fp.primIx + " " + ctmt));
		assertEquals(List.of("1 INTERSECTS", "2 INSIDE"), found);

		// pooled points replace equal ones; unchanged geometry keeps its identity
		Point3d pooled = new Point3d(0, 0, 0);
		IPointOptimizer pool = p -> p.equals(pooled) ? pooled : p;
		GeomGroup opt = group.optimize(pool);
		assertSame(pooled, ((LineSeg)opt.children.get(1)).p1);
		assertSame(group.children.get(0), opt.children.get(0));
		assertSame(opt, opt.optimize(pool));
	}
}
