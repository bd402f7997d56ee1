package melvotra.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * A linear curve ending where it starts, seen as a closed loop:
 * the base curve's repeated last vertex is left out of the vertices.
 */
public class ClosedLinearCurve extends ACurve implements ILinearCurve {
	private static final long serialVersionUID = 1L;

	/** the open curve, whose last vertex equals its first */
	public final ILinearCurve base;

	public ClosedLinearCurve(ILinearCurve base) {
		this.base = base;
	}

	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public int getNumVerts() {
		return base.getNumVerts() - 1;
	}

	@Override
	public Point3d getVert(int ix) {
		return base.getVert(ix);
	}

	@Override
	public ClosedLinearCurve newCurve(Point3d... verts) {
		Point3d[] all = Arrays.copyOf(verts, verts.length + 1);
		all[verts.length] = verts[0];
		return new ClosedLinearCurve(base.newCurve(all));
	}

	@Override
	public ClosedLinearCurve reverse() {
		return new ClosedLinearCurve(base.reverse());
	}

	@Override
	public ILinearCurve transform(TransformInfo ti, int options) {
		ILinearCurve xbase = base.transform(ti, options);
		return xbase == base ? this : new ClosedLinearCurve(xbase);
	}

	@Override
	public ILinearCurve optimize(IPointOptimizer pool) {
		ILinearCurve obase = base.optimize(pool);
		return obase == base ? this : new ClosedLinearCurve(obase);
	}

	@Override
	public Mesh getSegments(double errorTol) {
		return base.getSegments(errorTol);
	}

	@Override
	public Point3d project(Point3d p, double tol) {
		return base.project(p, tol);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		return base.getBoundingBox(aabb);
	}

	@Override
	public IDOF getDOF() {
		return base.getDOF();
	}

	@Override
	public IDOF getRetainingDOF() {
		return base.getRetainingDOF();
	}

	@Override
	public boolean getBakeTransform() {
		return base.getBakeTransform();
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
		base.pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		base.pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}
}
