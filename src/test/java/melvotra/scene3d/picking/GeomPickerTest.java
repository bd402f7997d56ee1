package melvotra.scene3d.picking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ConcreteRenderSurface;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.View;

/** Rays through the cursor of a perspective view pick edges and faces; a face hides what lies behind it. */
class GeomPickerTest {

	@Test
	void picksEdgesAndFacesFrontFirst() {
		ConcreteRenderSurface surface = new ConcreteRenderSurface();
		surface.setSize(400, 300);
		View view = new View(surface, new PerspectiveCamera(Math.PI / 3));
		GeomPicker picker = new GeomPicker(view, null);
		for (IGeom g : List.<IGeom>of(new LineSeg(new Point3d(-5, 0, 0), new Point3d(5, 0, 0)),
				new Quad(new Point3d(-4, 2, -1), new Point3d(4, 2, -1), new Point3d(4, 6, -1), new Point3d(-4, 6, -1)),
				new LineSeg(new Point3d(-3, 4, -3), new Point3d(3, 4, -3))))
			picker.addSearch(p -> new DisplayGeom(GeomNodeUtil.newNode(g), null));
		Camera cam = view.getCamera();

		IsectInfo edge = pick(picker, cam, new Point3d(1, 0.1, 0), false).get(0);
		assertEquals(GeomType.EDGE, edge.searchType);
		assertEquals(0, edge.isectPoint.distance(new Point3d(1, 0, 0)), 1e-3);
		assertTrue(pick(picker, cam, new Point3d(0, -5, 0), false).isEmpty(), "nothing near");

		List<IsectInfo> hits = pick(picker, cam, new Point3d(1, 4, -3), false);
		assertEquals(List.of(GeomType.FACE), hits.stream().map(h -> h.searchType).toList(), "the edge behind is covered");
		assertEquals(-1, hits.get(0).isectPoint.z, 1e-9);
		assertEquals(GeomType.EDGE, pick(picker, cam, new Point3d(1, 4, -3), true).get(0).searchType, "unless asked for");
	}

	private static List<IsectInfo> pick(GeomPicker picker, Camera cam, Point3d at, boolean covered) {
		Point3d sc = cam.project(at);
		return List.copyOf(picker.pick(() -> { }, GeomPicker.Mode.SNAP, new Point2d(sc.x, sc.y), 8, (s, t) -> true, false, covered));
	}
}
