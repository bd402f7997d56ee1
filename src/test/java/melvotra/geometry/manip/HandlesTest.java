package melvotra.geometry.manip;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyCurve;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.scene3d.tools.constraint.OffsetPointConstraint;
import melvotra.util.Pair;

class HandlesTest {
	static List<IHandle> handles(IManipulatable geom) {
		List<IHandle> handles = new ArrayList<>();
		geom.generateManipHandles(handles::add);
		return handles;
	}

	@Test
	void rectangleHandlesMoveItThroughItsNodeTransform() throws ManipException {
		AARectangle rect = new AARectangle(AARectangle.Z, 0, 0, 0, 2, 1, false);
		IGeomNode node = GeomNodeUtil.newNode(rect).applyLocalTransform(TransformUtil.translate(0, 0, 1));
		assertTrue(node.canManipulate());
		List<IHandle> handles = handles(node);
		assertEquals(5, handles.size(), "4 corners and the plane");

		// the plane handle moves along the normal: the drag's other components don't count
		IHandle plane = handles.get(4);
		Point3d grab = new Point3d(1, 0.5, 1);
		LineConstraint alongNormal = (LineConstraint)plane.getConstraint(grab);
		assertEquals(new Point3d(1, 0.5, 3), alongNormal.snapPoint(() -> {}, new Point3d(5, 7, 3)).iterator().next().isectPoint);
		plane.begin(grab, alongNormal);
		plane.modify(null, new Point3d(5, 7, 3));
		IGeomNode moved = (IGeomNode)plane.end();
		assertEquals(new AARectangle(AARectangle.Z, 2, 0, 0, 2, 1, false), moved.getLocalGeom());
		assertEquals(3, moved.getBoundingBox(new AABox()).getMin().z, 1e-12);
		List<IHandle> again = handles(moved);
		assertEquals(handles.get(4), again.get(4), "regenerated handles match the ones they replace");
		assertNotEquals(handles.get(0), again.get(4));

		// a corner keeps to the rectangle's plane, given in world space, and can't pass the opposite sides
		IHandle corner = handles.get(0);
		ISnapConstraint constraint = corner.getConstraint(new Point3d(0, 0, 1));
		IsectInfo snap = constraint.snapPoint(() -> {}, new Point3d(-1, 0.5, 7)).iterator().next();
		assertEquals(new Point3d(-1, 0.5, 1), snap.isectPoint);
		corner.begin(new Point3d(0, 0, 1), constraint);
		IGeomNode stretched = (IGeomNode)corner.modify(snap, snap.isectPoint);
		assertEquals(new AARectangle(AARectangle.Z, 0, -1, 0.5, 2, 1, false), stretched.getLocalGeom());
		IGeomNode clamped = (IGeomNode)corner.modify(null, new Point3d(5, 5, 1));
		assertEquals(new AARectangle(AARectangle.Z, 0, 2, 1, 2, 1, false), clamped.getLocalGeom());
	}

	@Test
	void polyCurveVertexHandlesReplaceOneCurve() throws ManipException {
		Point3d a = new Point3d(0, 0, 0), b = new Point3d(1, 0, 0), c = new Point3d(1, 1, 0);
		PolyCurve curve = new PolyCurve(new LineSeg(a, b), new LineSeg(b, c));
		List<IHandle> handles = handles(curve);
		assertEquals(4, handles.size());
		assertNotEquals(handles.get(0), handles.get(2));
		assertEquals(new Point3d(1, 0, 0), ((melvotra.geometry.objs.Point)handles.get(2).getGeom().getLocalGeom()).loc);

		IHandle h = handles.get(2); // curve 1, vertex 0
		h.begin(b, h.getConstraint(b));
		h.modify(null, new Point3d(1, 1, 1));
		PolyCurve moved = (PolyCurve)h.end();
		assertEquals(new LineSeg(new Point3d(1, 1, 1), c), moved.curves[1]);
		assertSame(curve.curves[0], moved.curves[0]);
		assertEquals(new LineSeg(b, c), curve.curves[1], "the original is untouched");
		assertEquals(handles.get(2), handles(moved).get(2));
	}

	@Test
	void offsetPointConstraint() {
		OffsetPointConstraint offset = new OffsetPointConstraint(new PlanarConstraint(new Plane3d(0, 0, 1, 0)), new Vector3d(0, 0, 2));
		IsectInfo snap = offset.snapPoint(() -> {}, new Point3d(1, 1, 0)).iterator().next();
		assertEquals(GeomType.VERTEX, snap.searchType);
		assertEquals(new Point3d(1, 1, 2), snap.isectPoint);

		Collection<IsectInfo> snaps = List.of(new IsectInfo(GeomType.EDGE, "x", new Point3d(3, 4, 5)));
		assertEquals(new Point3d(3, 4, 7), offset.snapPoint(() -> {}, snaps, null).iterator().next().isectPoint);
		assertEquals(new Point3d(3, 4, 0), offset.snapPoint(() -> {}, snaps, new Vector3d(0, 0, 1)).iterator().next().isectPoint);
		Pair<Point3d, Collection<IsectInfo>> ray = offset.snapRay(() -> {}, null, new Point3d(2, 2, 4), new Vector3d(0, 0, -1));
		assertEquals(new Point3d(2, 2, 0), ray.v1);

		// moved up by 5: the plane moves, the offset (a vector) does not
		OffsetPointConstraint up = (OffsetPointConstraint)offset.transform(TransformUtil.translate(0, 0, 5).toMatrix(false));
		assertEquals(new Vector3d(0, 0, 2), up.offset);
		assertEquals(new Point3d(1, 1, 5), up.rayConstraint.snapPoint(() -> {}, new Point3d(1, 1, 0)).iterator().next().isectPoint);
		assertTrue(new PlanarConstraint(new Plane3d(0, 0, 1, 0)).snapRay(() -> {}, null, new Point3d(0, 0, 1), new Vector3d(1, 0, 0)).v2.isEmpty(),
			"a ray along the plane never meets it");
	}
}
