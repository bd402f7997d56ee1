package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

/** Plane and convex hull math used by picking and culling. */
class HullTest {
	private static ConvexHull unitBox() {
		return new ConvexHull(
			new Plane3d(new Vector3d(-1, 0, 0), new Point3d(0, 0, 0)), new Plane3d(new Vector3d(2, 0, 0), new Point3d(1, 0, 0)),
			new Plane3d(0, -1, 0, 0), new Plane3d(0, 1, 0, -1),
			new Plane3d(0, 0, -1, 0), new Plane3d(0, 0, 1, -1));
	}

	@Test
	void planesProjectNegateAndTransform() {
		Plane3d p = new Plane3d(new Vector3d(0, 0, 2), new Point3d(5, 5, 3));
		assertEquals(new Vector3d(0, 0, 1), p.getNormal(), "normal kept of unit length");
		assertEquals(2.0, p.distance(new Point3d(1, 1, 5)), 1e-12);
		assertEquals(new Point3d(1, 2, 3), p.projectOntoPlane(new Point3d(1, 2, 9)));
		assertEquals(-2.0, p.negate().distance(new Point3d(1, 1, 5)), 1e-12);

		Matrix4d m = new Matrix4d();
		m.rotX(Math.PI / 2);
		m.setTranslation(new Vector3d(0, 0, 10));
		Plane3d moved = p.transformBy(m); // z = 3 rotated about x becomes y = -3, then moved along z
		assertEquals(0.0, moved.distance(new Point3d(7, -3, 42)), 1e-9);
		assertEquals(-1.0, moved.getNormal().y, 1e-9);

		p.negateEq();
		assertEquals(new Vector3d(0, 0, -1), p.getNormal());
	}

	@Test
	void hullClassifiesPointsAndClipsSegments() {
		ConvexHull box = unitBox();
		assertEquals(ConvexHull.PointClassify.INSIDE, box.classify(new Point3d(0.5, 0.5, 0.5), 1e-6));
		assertEquals(ConvexHull.PointClassify.ON, box.classify(new Point3d(1, 0.5, 0.5), 1e-6));
		assertFalse(box.contains(new Point3d(1.1, 0.5, 0.5), 1e-6));
		assertTrue(box.contains(new Point3d(1.1, 0.5, 0.5), 0.2));

		assertTrue(box.intersectsLineSeg(new Point3d(-1, 0.5, 0.5), new Point3d(2, 0.5, 0.5), 1e-6), "passes through");
		assertFalse(box.intersectsLineSeg(new Point3d(-1, 2, 0.5), new Point3d(2, 2, 0.5), 1e-6), "passes above");
		assertFalse(box.intersectsLineSeg(new Point3d(-1, 0.5, 0.5), new Point3d(2, 3.5, 0.5), 1e-6), "misses the corner");
		assertTrue(box.intersectsLineSeg(new Point3d(-1, 0, 0.5), new Point3d(1, 2, 0.5), 1e-6), "touches the corner");
	}
}
