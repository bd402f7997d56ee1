package melvotra.geometry.objs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IFace.PointClassify;
import melvotra.util.Pair;

class PolygonTest {
	/** @return the total area of the triangles, each counted negative if wound against the normal */
	static double area(Mesh tris, Vector3d normal) {
		double area = 0;
		for (int m = 0; m < tris.indices.length; m += 3) {
			Point3d a = tris.vertices[tris.indices[m]], b = tris.vertices[tris.indices[m+1]], c = tris.vertices[tris.indices[m+2]];
			area += Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).dot(normal) / 2;
		}
		return area;
	}

	// a concave "dart" in the plane y = 1, wound clockwise seen from +y
	final Quad dart = new Quad(new Point3d(0, 1, 0), new Point3d(2, 1, 4), new Point3d(1, 1, 1), new Point3d(4, 1, 2));

	@Test
	void planeAreaClassifyAndTriangulate() {
		Plane3d plane = dart.getPlane(true);
		assertEquals(new Vector3d(0, 1, 0), plane.getNormal());
		assertEquals(0, plane.x * 3 + plane.y * 1 + plane.z * 7 + plane.w, 1e-12, "passes through y = 1");
		assertEquals(new Vector3d(0, -1, 0), dart.flipOrient().getNormal(true));
		assertEquals(2, dart.getArea(), 1e-12);

		assertEquals(PointClassify.INSIDE, dart.classify(new Point3d(1, 1, 1.6), 1e-9));
		assertEquals(PointClassify.OUTSIDE, dart.classify(new Point3d(2.3, 1, 2.3), 1e-9), "in the notch");
		assertEquals(PointClassify.ON_BOUNDARY, dart.classify(new Point3d(1, 1, 2), 1e-9));
		assertEquals(PointClassify.OUTSIDE, dart.classify(new Point3d(1, 1.1, 1.6), 1e-3), "off the plane");
		assertEquals(PointClassify.INSIDE, dart.classify(new Point3d(1, 1.0001, 1.6), 1e-3), "within tolerance of the plane");
		assertTrue(dart.project(() -> {}, new Point3d(1, 5, 1.6), 1e-9).isWithinBounds(1e-9));

		// ear clipping must not cut off the reflex corner: the triangles cover exactly the dart, wound like it
		Pair<Mesh, Boolean> tris = dart.triangulate(0, true);
		assertTrue(tris.v2);
		assertEquals(6, tris.v1.indices.length);
		assertEquals(2, area(tris.v1, new Vector3d(0, 1, 0)), 1e-12);

		List<ICurve> boundary = new ArrayList<>();
		dart.getBoundary(boundary);
		assertEquals(1, boundary.size());
		assertEquals(4, ((PolyCurve)boundary.get(0)).curves.length);
	}

	@Test
	void axisAlignedRectangleRules() {
		AARectangle rect = new AARectangle(AARectangle.Y, 3, 0, 0, 2, 1, false);
		assertEquals(new Vector3d(0, 1, 0), rect.getNormal(true));
		assertEquals(new Vector3d(0, -1, 0), rect.flipOrient().getNormal(true));
		assertEquals(new Point3d(2, 3, 0), rect.flipOrient().getPoint(0, 0));
		assertEquals(2, rect.getArea(), 1e-12);
		assertEquals(PointClassify.ON_BOUNDARY, rect.classify(new Point3d(2, 3, 0.5), 1e-9));
		assertEquals(PointClassify.INSIDE, rect.classify(new Point3d(1, 3, 0.5), 1e-9));
		assertEquals(PointClassify.OUTSIDE, rect.classify(new Point3d(2.5, 3, 0.5), 1e-9));
		// the generic polygon rule agrees, and triangles follow the winding either way
		assertEquals(PointClassify.ON_BOUNDARY, PolyUtil.classify(rect, new Point3d(2, 3, 0.5), 1e-9));
		assertEquals(2, area(rect.flipOrient().triangulate(0), new Vector3d(0, -1, 0)), 1e-12);
		assertEquals(4, rect.getNumVerts());

		// collinear corners: no plane, nothing is inside
		Quad flat = new Quad(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(2, 0, 0), new Point3d(3, 0, 0));
		assertNull(flat.getPlaneIfValid(true));
		assertEquals(new Vector3d(0, 0, 0), flat.getNormal(true));
		assertEquals(PointClassify.OUTSIDE, flat.classify(new Point3d(1, 0, 0), 1e-9));
	}
}
