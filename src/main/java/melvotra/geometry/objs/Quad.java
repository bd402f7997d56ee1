package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/** A planar four sided polygon */
public class Quad extends AFace implements IPolygon {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3, p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loopIx) {
		return 4;
	}

	@Override
	public Point3d getPoint(int loopIx, int pointIx) {
		switch (pointIx) {
		case 0: return p1;
		case 1: return p2;
		case 2: return p3;
		default: return p4;
		}
	}

	@Override
	public Plane3d getPlaneIfValid(boolean ccw) {
		return Util3D.simplePolygonPlane(getLoop(0), ccw);
	}

	@Override
	public Vector3d getNormalIfValid(boolean ccw) {
		Plane3d plane = getPlaneIfValid(ccw);
		return plane == null ? null : plane.getNormal();
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		aabb.add(p1);
		aabb.add(p2);
		aabb.add(p3);
		aabb.add(p4);
		return aabb;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF() {
		return IDOF.FREE;
	}

	@Override
	public Quad transform(TransformInfo ti, int options) {
		if (ti.isIdentity()) return this;
		Matrix4d xform = ti.getMatrix();
		return new Quad(Util3D.xform(xform, p1), Util3D.xform(xform, p2), Util3D.xform(xform, p3), Util3D.xform(xform, p4));
	}

	@Override
	public Quad optimize(IPointOptimizer pool) {
		Point3d n1 = pool.getExisting(p1), n2 = pool.getExisting(p2), n3 = pool.getExisting(p3), n4 = pool.getExisting(p4);
		return n1 == p1 && n2 == p2 && n3 == p3 && n4 == p4 ? this : new Quad(n1, n2, n3, n4);
	}

	@Override
	public Quad flipOrient() {
		return new Quad(p4, p3, p2, p1);
	}

	/** Triangles follow the quad's winding order, so they always match its orientation */
	@Override
	public Pair<Mesh, Boolean> triangulate(double edgeTol, boolean fixOrient) {
		Point3d[] points = {p1, p2, p3, p4};
		int[] tris = PolyUtil.triangulate(getLoop(0), getNormal(true));
		return new Pair<>(new Mesh(points, tris, Mesh.TRIANGLES), true);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Quad)) return false;
		Quad q = (Quad)obj;
		return p1.equals(q.p1) && p2.equals(q.p2) && p3.equals(q.p3) && p4.equals(q.p4);
	}

	@Override
	public int hashCode() {
		return 0x90AD + p1.hashCode() + 3 * p2.hashCode() + 5 * p3.hashCode() + 7 * p4.hashCode();
	}
}
