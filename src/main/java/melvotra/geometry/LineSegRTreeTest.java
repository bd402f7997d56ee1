package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * Search region of a line segment: finds the boxes the segment meets (within a small tolerance).
 */
public class LineSegRTreeTest implements ITest<AABox>
{
	private static final double s_tol = 1e-6;

	private final Point3d d_p1;
	private final Vector3d d_dir;

	public LineSegRTreeTest(Point3d p1, Point3d p2) {
		d_p1 = p1;
		d_dir = Util3D.vector(p1, p2);
	}

	@Override
	public Containment test(AABox vol) {
		if (!vol.isValid()) return Containment.OUTSIDE;
		double[] ts = Inter3D.rayAABoxIsect(d_p1, d_dir, vol.getMin(), vol.getMax(), s_tol);
		return ts != null && ts[0] <= 1 ? Containment.INTERSECTS : Containment.OUTSIDE;
	}
}
