/*
 * A sphere face stored as an immutable center point and radius. Its methods derive transformed,
 * pooled, projected and bounding-box results from those two values, and return the same instance
 * when a result would be unchanged, so callers can test for change by reference.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/**
 * A simple sphere.
 */
public class Sphere extends AFace {
    private static final long serialVersionUID = 1L;
    /**
     * The constructor stores this reference without copying it. The returned bounds and
     * projections are computed from it, so it must not be mutated afterwards.
     */
    public final Point3d center;
    public final double radius;

    public Sphere(Point3d center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    @Override
    public Sphere transform(TransformInfo ti, int options) {
        // An identity transform leaves the sphere as it is, so matrix work and allocation are
        // skipped.
        if (ti.isIdentity()) return this;
        Matrix4d xform = ti.getMatrix();
        Point3d newCenter = new Point3d(center);
        // The new radius is the distance from the transformed center to a transformed surface
        // point offset along +x. For example, center (0,0,0) with radius 2 under a uniform scale
        // of 3 maps the reference point (2,0,0) to (6,0,0), giving a new radius of 6.
        Point3d ref = new Point3d(center.x + radius, center.y, center.z);
        xform.transform(newCenter);
        xform.transform(ref);
        double newRadius = ref.distance(newCenter);
        // When the transform leaves both values unchanged, for example a rotation about the
        // center, the existing instance is returned.
        if (newCenter.equals(center) && newRadius == radius) return this;
        return new Sphere(newCenter, newRadius);
    }

    @Override
    public IFace optimize(IPointOptimizer pool) {
        // The pool returns its shared copy of an equal point. A reference match means this sphere
        // already uses the pooled instance, so no new sphere is built.
        Point3d c = pool.getExisting(center);
        if (c == center) return this;
        return new Sphere(c, radius);
    }

    @Override
    public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBoundary(List<ICurve> boundary) {
    }

    @Override
    public Point3d project(Point3d p) {
        return project(() -> {}, p, 1e-09).get();
    }

    @Override
    public IPointProjection project(Runnable validate, Point3d p, final double tol) {
        Vector3d dir = Util3D.vector(center, p);
        // The length returned by safeNormalize is treated as zero when p lies at the center within
        // tol. The direction is then undefined, so the surface point on the +x side is chosen.
        double len = Util3D.safeNormalize(dir, tol);
        final Point3d projected;
        if (len == 0.0) {
            projected = new Point3d(center.x + radius, center.y, center.z);
        } else {
            // The unit direction is scaled to the radius. For example, center (0,0,0), radius 2
            // and p (0,0,5) project to (0,0,2).
            dir.scale(radius);
            projected = Util3D.add(center, dir);
        }
        return new IPointProjection() {
            @Override
            public Point3d get() {return projected;}

            @Override
            public boolean isWithinBounds(double tol) {return true;}

            @Override
            public Vector3d getNormal(boolean ccw) {
                Vector3d dir = Util3D.vector(center, projected);
                // The normal points outward from the center, or inward when ccw is false. It is
                // null when the projected point coincides with the center, which happens when the
                // radius is zero.
                if (Util3D.safeNormalize(dir, 0.0) == 0.0) return null;
                if (!ccw) dir.negate();
                return dir;
            }
        };
    }

    @Override
    public PointClassify classify(Point3d p, double tol) {
        return PointClassify.INSIDE;
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        // The sphere's axis-aligned cube, of side 2·radius, is merged into the caller's box, and
        // that same box is returned.
        aabb.add(new AABox(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius));
        return aabb;
    }

    @Override
    public IDOF getDOF() {return IDOF.FREE;}

    @Override
    public IDOF getRetainingDOF() {return IDOF.FREE;}

    @Override
    public Sphere flipOrient() {
        return this;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter,
            Object source, IElemSource<Boolean> creases, Point3d rayBegin,
            Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
    }

    @Override
    public void pickBox(Object source, IElemSource<Boolean> visFaceEdges,
            IIsectFilter filter, ConvexHull region, IBoxCollector isects)
            throws CancelObjectPicking {
    }
}
