package melvotra.geometry.objs.node;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomObjsTest;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;

class GeomNodeTest {
	static IGeomNode node(ITransform xform, IGeom geom, IGeomNode... children) {
		IGeomNode leaf = GeomNodeUtil.newNode(geom);
		return leaf.newNode(xform, geom, leaf.getLocalElements(), List.of(children));
	}

	// root moved by +10 x holds a point; child A (turned 90 degrees about z) a segment and an empty group; child B a square
	final IGeomNode tree = node(TransformUtil.translate(10, 0, 0), new Point(new Point3d(0, 0, 0)),
		node(TransformUtil.rotate(0, 0, 1, Math.PI / 2), new LineSeg(new Point3d(1, 0, 0), new Point3d(2, 0, 0)),
			node(TransformUtil.IDENTITY, new GeomGroup(List.of()))),
		node(TransformUtil.IDENTITY, new AARectangle(AARectangle.Z, 0, 0, 0, 1, 1, false)));

	static void assertNear(Point3d expected, Point3d actual) {
		assertTrue(expected.epsilonEquals(actual, 1e-12), "expected " + expected + " got " + actual);
	}

	@Test
	void flattenFindAndTransformsDownTheTree() {
		assertEquals(3, tree.getNumPrims(7));
		AABox bounds = tree.getBoundingBox(new AABox());
		assertNear(new Point3d(10, 0, 0), bounds.getMin());
		assertNear(new Point3d(11, 2, 0), bounds.getMax());

		// flat nodes carry the transforms accumulated down the tree
		List<Point3d> origins = new ArrayList<>();
		for (Iterator<ITransform> it = tree.flatTransformIterator(); it.hasNext();)
			origins.add(it.next().getTransformer().transformNew(new Point3d(1, 0, 0)));
		assertEquals(4, origins.size());
		assertNear(new Point3d(11, 0, 0), origins.get(0));
		assertNear(new Point3d(10, 1, 0), origins.get(1));
		assertNear(new Point3d(10, 1, 0), origins.get(2));
		assertNear(new Point3d(11, 0, 0), origins.get(3));

		IGeomNode flat = tree.flatten(IGeomNode.OPT_FLATTEN_GEOM_GROUPS);
		assertTrue(flat.isLeaf());
		assertTrue(flat.getLocalTransform().isIdentity());
		List<IGeom> parts = ((GeomGroup)flat.getLocalGeom()).children;
		assertEquals(3, parts.size());
		assertEquals(new Point(new Point3d(10, 0, 0)), parts.get(0));
		assertNear(new Point3d(10, 2, 0), ((LineSeg)parts.get(1)).p2);
		assertTrue(parts.get(2) instanceof Quad);
		assertNear(new Point3d(1, 2, 0), tree.flatten(IGeomNode.OPT_EXCLUDE_ROOT_XFORM).getLocalGeom().getBoundingBox(new AABox()).getMax());

		// find reports tree primitive indices and the primitive's elements
		IGeomNode marked = tree.applyElements(Elements.CREASE, (offset, old) -> offset == 2 ? Elements.uniform(false) : old);
		List<String> found = new ArrayList<>();
		marked.find(new AABox(9.5, 0.5, -1, 12, 3, 1), (fp, ctmt) ->
			found.add(fp.primIx + " " + ctmt + " " + fp.elements.getElement(Elements.CREASE)));
		assertEquals(List.of("1 INSIDE Optional[true]", "2 INTERSECTS Optional[false]"), found);
		List<IPrimitive> all = new ArrayList<>();
		tree.getAll((prim, ctmt) -> all.add(prim));
		assertEquals(new Point(new Point3d(10, 0, 0)), all.get(0));

		// ray picking sees world geometry with tree primitive indices
		Point3d begin = new Point3d(10.5, 0.25, 5);
		Vector3d down = new Vector3d(0, 0, -1);
		GeomObjsTest.Hits hits = new GeomObjsTest.Hits();
		tree.pickPoints(hits, (src, type) -> true, "src", begin, down, 100, GeomObjsTest.rayTest(begin, down));
		assertTrue(hits.hits.contains("FACE 2 (10.5, 0.25, 0.0)"), hits.hits.toString());

		List<Byte> types = new ArrayList<>();
		tree.iteratePrimTypes().forEachRemaining(types::add);
		assertEquals(List.of((byte)IPrimitive.POINT, (byte)IPrimitive.CURVE, (byte)IPrimitive.FACE), types);
		assertSame(IDOF.FREE, tree.getDOF());
	}

	@Test
	void bakingPruningAndProps() {
		// a leaf polygon takes a transform into its geometry, staying axis aligned
		IGeomNode leaf = GeomNodeUtil.newNode(new AARectangle(AARectangle.Z, 0, 0, 0, 1, 1, false));
		IGeomNode up = leaf.transform(TransformUtil.translate(0, 0, 5).getInfo());
		assertTrue(up.getLocalTransform().isIdentity());
		assertEquals(new AARectangle(AARectangle.Z, 5, 0, 0, 1, 1, false), up.getLocalGeom());
		assertSame(leaf, leaf.transform(TransformUtil.IDENTITY_INFO));
		// a node with children keeps the transform
		IGeomNode moved = tree.transform(TransformUtil.translate(0, 0, 5).getInfo());
		assertSame(tree.getLocalGeom(), moved.getLocalGeom());
		assertNear(new Point3d(10, 0, 5), moved.getBoundingBox(new AABox()).getMin());

		IGeomNode pruned = tree.prune();
		assertNotSame(tree, pruned);
		assertTrue(new ArrayList<>(pruned.getChildren()).get(0).isLeaf(), "the empty group's node is gone");
		assertEquals(3, pruned.getNumPrims(7));
		assertSame(pruned, pruned.prune());

		IGeomNode hidden = tree.applyUniformProp(Elements.CREASE, Elements.uniform(false));
		for (Iterator<IGeomNode> it = hidden.flatIterator(); it.hasNext();)
			assertEquals(Boolean.FALSE, it.next().getElements(Elements.CREASE).get(0));
		assertEquals(Boolean.TRUE, tree.getElements(Elements.CREASE).get(0), "the original tree is unchanged");
		assertEquals(Optional.of(false), Optional.ofNullable(hidden.flatten().getElements(Elements.CREASE).get(2)));
	}
}
