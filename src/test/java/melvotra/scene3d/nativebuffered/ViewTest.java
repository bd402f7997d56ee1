package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.Plane3d;

/** Cameras project points and cast rays consistently; zooming about a point keeps it in place. */
class ViewTest {

	private static void assertRoundTrip(Camera cam, Point3d p) {
		Point3d s = cam.project(p);
		Camera.Ray ray = cam.getRay(new Point2d(s.x, s.y));
		Vector3d toP = new Vector3d();
		toP.sub(p, ray.origin());
		Vector3d off = new Vector3d();
		off.cross(toP, ray.dir());
		assertEquals(0, off.length(), 1e-9, "the ray through the projection passes through the point");
	}

	@Test
	void camerasProjectAndZoom() {
		ConcreteRenderSurface surface = new ConcreteRenderSurface();
		surface.setSize(400, 300);
		for (Camera cam : new Camera[] {new OrthoCamera(30), new PerspectiveCamera(Math.PI / 3)}) {
			View view = new View(surface, cam);
			assertRoundTrip(view.getCamera(), new Point3d(2, 3, -1));
			Point3d centre = view.getCamera().project(new Point3d());
			assertEquals(200, centre.x, 1e-9);
			assertEquals(150, centre.y, 1e-9);
			Point3d corner = view.getCamera().project(new Point3d(1, 1, 0));
			assertTrue(corner.x > 200 && corner.y > 150, "x to the right, y up: " + corner);

			Point2d sc = view.windowScreenToViewScreen(new Point(300, 50));
			assertEquals(new Point2d(300, 250), sc);
			Camera.Ray ray = cam.getRay(sc);
			Plane3d plane = cam.getViewPlane();
			Point3d under = new Point3d(ray.origin());
			under.scaleAdd(-plane.distance(ray.origin()) / plane.getNormal().dot(ray.dir()), ray.dir(), under);
			double before = view.screenToWorld(1, under);
			view.zoomAboutPoint(2, sc);
			assertEquals(before / 2, view.screenToWorld(1, under), 1e-9);
			Point3d after = cam.project(under);
			assertEquals(0, new Point2d(after.x, after.y).distance(sc), 1e-6, "the point under the cursor stays");
		}
	}
}
