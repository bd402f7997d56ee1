/*
 * Represents a straight segment between two endpoints and supplies the curve operations on it:
 * parameter lookup and evaluation, tangents, bounds, transforms, tessellation into a two-point
 * line mesh, and picking by region or by ray. Every operation that changes geometry builds a new
 * segment through newCurve and leaves p1 and p2 alone. When nothing changes it returns the same
 * instance, as with an identity transform, a full-range trim or no pooled replacement. evaluate
 * maps t = 0 to p1 and t = 1 to p2.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * this object is immutable
 */
public class LineSeg extends ACurve
    implements ILinearCurve, IManipulatable, IParametricCurve
{
    static final long serialVersionUID = 1L;

    /**
     * The constructor stores the given references without copying, so callers must not mutate
     * these points after handing them in.
     */
    public final Point3d p1, p2;

    public LineSeg(Point3d p1, Point3d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof LineSeg)) return false;
        // Orientation matters here, so a segment equals its reverse only through equals(seg,
        // false).
        return equals((LineSeg)obj, true);
    }

    public boolean equals(LineSeg seg, boolean compareOrient) {
        if(seg == this) return true;
        // Unoriented comparison accepts either endpoint pairing, so (A,B) matches (B,A).
        if(!compareOrient) {
            return (p1.equals(seg.p1) && p2.equals(seg.p2)) ||
                   (p1.equals(seg.p2) && p2.equals(seg.p1));
        }
        return p1.equals(seg.p1) && p2.equals(seg.p2);
    }

    @Override
    public int getNumVerts() {
        return 2;
    }

    @Override
    public Point3d getVert(int ix) {
        // Any index other than 0, including negative or out-of-range ones, yields p2.
        return ix == 0 ? p1 : p2;
    }

    public double getT(Point3d p) {
        return Util3D.tOnLineSeg(p1, p2, p);
    }

    @Override
    public Point3d get(double t) {
        return Util3D.linesegPoint(p1, p2, t);
    }

    @Override
    public LineSeg optimize(IPointOptimizer pool) {
        Point3d np1 = pool.getExisting(p1);
        Point3d np2 = pool.getExisting(p2);
        // Reference comparison keeps this when the pool returned the very same objects for both
        // endpoints; any replaced endpoint gives a new segment.
        return np1 == p1 && np2 == p2 ? this : newCurve(np1, np2);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        aabb.add(p1);
        aabb.add(p2);
        return aabb;
    }

    @Override
    public Vector3d getTangent(double t, Orient orient, boolean normalize) {
        Vector3d tan;
        switch(orient) {
        // POSITIVE points from p1 toward p2, and every other orientation falls through to
        // NEGATIVE, from p2 toward p1; the tangent is constant, so t is not used.
        case POSITIVE: tan = Util3D.vector(p1, p2); break;
        default:
        case NEGATIVE: tan = Util3D.vector(p2, p1); break;
        }
        // Without normalizing, the tangent's length equals the segment length.
        if(normalize) Util3D.safeNormalize(tan, 1e-9);
        return tan;
    }

    public Point3d evaluate(double t) {
        // The endpoints come back as fresh copies, so callers can modify the result without
        // touching the segment.
        if(t == 0) return new Point3d(p1);
        else if(t == 1) return new Point3d(p2);
        else return Util3D.linesegPoint(p1, p2, t);
    }

    public LineSeg negate() {
        return newCurve(p2, p1);
    }

    public LineSeg trim(double t1, double t2) {
        // The full range returns this; otherwise new endpoints are evaluated, so trim(1, 0) gives
        // a reversed segment built from copies of p2 and p1.
        if(t1 == 0 && t2 == 1) return this;
        else return newCurve(evaluate(t1), evaluate(t2));
    }

    public double length() {
        return p1.distance(p2);
    }

    public double lengthSq() {
        // Skips the square root, which is enough for comparing lengths.
        return p1.distanceSquared(p2);
    }

    @Override
    public boolean getBakeTransform() {
        return true;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    @Override
    public IDOF getRetainingDOF() { return IDOF.FREE; }

    @Override
    public LineSeg transform(TransformInfo ti, int options) {
        // An identity transform returns this; otherwise both endpoints are mapped by the matrix
        // into a new segment.
        if(ti.isIdentity()) return this;

        final Matrix4d xform = ti.getMatrix();
        return newCurve(
            Util3D.xform(xform, p1), 
            Util3D.xform(xform, p2));
    }

    @Override
    public Mesh getSegments(double errorTol) {
        // Two vertices and one index pair form a single line element, and errorTol is not needed
        // because a segment is already exact.
        final Point3d[] points = new Point3d[] {p1, p2};
        return new Mesh(points, new int[] {0, 1}, Mesh.LINES);
    }

    @Override
    public void pickBox(Object source, 
                        IElemSource<Boolean> visFaceEdges,
                        IIsectFilter filter,
                        ConvexHull region,
                        IBoxCollector isects)
                throws CancelObjectPicking {
        // Reported as one edge hit with element index 0 and no sub-elements when edges are
        // accepted and the segment meets the region within 1e-6.
        if(filter.acceptGeomType(source, GeomType.EDGE) && 
            region.intersectsLineSeg(p1, p2, 1e-6))
            isects.addNonFace(source, 0, NO_ELEMENTS);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter,
                           Object source, IElemSource<Boolean> creases,
                           Point3d rayBegin, Vector3d rayDirN, double maxDist, 
                           ITest<AABox> tester)
    {
        // Both endpoints are offered as vertex hits whenever the filter accepts them,
        // independently of the edge test below.
        if(filter.acceptGeomType(source, GeomType.EDGE_VERTEX)) {
            isects.addNonFace(source, p1, GeomType.EDGE_VERTEX, 0, NO_ELEMENTS);
            isects.addNonFace(source, p2, GeomType.EDGE_VERTEX, 0, NO_ELEMENTS);
        }
        if(filter.acceptGeomType(source, GeomType.EDGE)) {
            // A null result means no edge hit; otherwise isect[1] is used as the parameter along
            // the segment for the reported point.
            final double[] isect = Inter3D.rayLineSegProximityT(rayBegin, rayDirN, maxDist, p1, p2, 1e-6);
            if(isect != null) {
                final Point3d ip = Util3D.linesegPoint(p1, p2, isect[1]);
                isects.addNonFace(source, ip, GeomType.EDGE, 0, NO_ELEMENTS);
            }
        }
    }

    @Override
    public Point3d project(Point3d p, double tol) {
        // tol is not used; the nearest point on the segment is returned.
        return Inter3D.nearestPointOnLineSeg(p1, p2, p);
    }

    @Override
    public LineSeg newCurve(Point3d... points) {
        // Exactly two points are required; with assertions disabled, extra points are ignored and
        // fewer throw ArrayIndexOutOfBoundsException.
        assert points.length == 2;
        return new LineSeg(points[0], points[1]);
    }

    @Override
    public LineSeg reverse() {
        return newCurve(p2, p1);
    }

}
