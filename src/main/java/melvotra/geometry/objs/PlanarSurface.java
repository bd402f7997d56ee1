/*
 * Models an unbounded plane as a face, with all geometry coming from one Plane3d. It has no
 * boundary curves, triangulates to an empty mesh, classifies every point as inside and reports
 * every projection as within bounds. The bounding box is flat along one axis when only that axis's
 * coefficient is nonzero, and is infinite in every direction otherwise. Ray picking intersects the
 * ray with the plane and reports a face hit whose surface and normal are supplied lazily, while
 * box picking adds nothing.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class PlanarSurface extends AFace {
    private static final long serialVersionUID = 1L;

    public final Plane3d plane;

    public PlanarSurface(Plane3d plane) {
        this.plane = plane;
    }

    @Override
    public PlanarSurface flipOrient() {
        // Orientation is flipped by storing a negated plane in a new surface.
        return new PlanarSurface(plane.negate());
    }

    /**
     * Shared box spanning all of space, used for planes not aligned with any axis.
     */
    private static final AABox s_infBox = new AABox(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    @Override
    public AABox getBoundingBox(AABox aabb) {
        // Coefficients within 1e-9 of zero count as zero, which selects the axis-aligned case.
        final boolean x0 = theUtil.eq0(plane.x, 1e-9);
        final boolean y0 = theUtil.eq0(plane.y, 1e-9);

        // With only z nonzero, the box collapses to the single height -z*w; for example, z = 1 and
        // w = -3 give a box from z = 3 to z = 3 that is infinite in x and y.
        if(x0 && y0) {
            //z const plane
            aabb.add(new AABox(
                    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, -plane.z*plane.w,
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, -plane.z*plane.w));
            return aabb;
        }

        final boolean z0 = theUtil.eq0(plane.z, 1e-9);
        // Only y nonzero: the box is flat at y = -y*w.
        if(x0 && z0) {
            aabb.add(new AABox(
                    Double.NEGATIVE_INFINITY, -plane.y*plane.w, Double.NEGATIVE_INFINITY,
                    Double.POSITIVE_INFINITY, -plane.y*plane.w, Double.POSITIVE_INFINITY));
            return aabb;
        }

        // Only x nonzero: the box is flat at x = -x*w.
        if(y0 && z0) {
            aabb.add(new AABox(
                    -plane.x*plane.w, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                    -plane.x*plane.w, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));
            return aabb;
        }

        // A tilted plane reaches every coordinate, so the whole infinite box is added.
        aabb.add(s_infBox);
        return aabb;
    }

    /**
     * Leaves the list untouched, since an unbounded plane contributes no boundary curves.
     */
    @Override
    public void getBoundary(List<ICurve> boundary) {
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
    public IDOF getRetainingDOF() {
        return IDOF.FREE;
    }

    @Override
    public IFace optimize(IPointOptimizer pool) {
        // There are no stored points to share with the pool, so the surface is returned as it is.
        return this;
    }

    @Override
    public IFace transform(TransformInfo ti, int options) {
        if(ti.isIdentity()) return this;
        // Identity skips the allocation; otherwise the plane itself is mapped by the matrix.
        return new PlanarSurface(plane.transformBy(ti.getMatrix()));
    }

    @Override
    public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw) {
        // An empty triangle mesh, with ccw handed back unchanged as the winding flag.
        return new Pair<>(new Mesh(new Point3d[]{}, new int[]{}, Mesh.TRIANGLES), ccw);
    }

    @Override
    public void pickBox(Object source, 
                        IElemSource<Boolean> visFaceEdges,
                        IIsectFilter filter,
                        ConvexHull region,
                        IBoxCollector isects)
                throws CancelObjectPicking {
        if(filter.acceptGeomType(source, GeomType.FACE)) {
        }
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter,
                           Object source, IElemSource<Boolean> creases,
                           Point3d rayBegin, Vector3d rayDirN, double maxDist, 
                           ITest<AABox> tester)
    {
        if(!filter.acceptGeomType(source, GeomType.FACE)) return;
        // A null point means the ray does not hit the plane within maxDist, and nothing is added.
        final Point3d p = Inter3D.rayPlaneIntersection(rayBegin, rayDirN, maxDist, plane, 1e-6);
        if(p != null) {
            // The surface and normal are passed as suppliers, so they are produced only if the
            // collector asks for them.
            isects.addFace(source, p, 0,
                () -> this,
                plane::getNormal,
                NO_ELEMENTS);
        }
    }

    @Override
    public Point3d project(Point3d p) {
        return plane.projectOntoPlane(p);
    }

    @Override
    public IFace.IPointProjection project(Runnable validate, Point3d p, double tol) {
        // Projected once up front, and every get call returns that same Point3d.
        final Point3d projected = project(p); 
        return new IFace.IPointProjection() {
            @Override
            public Point3d get() {
                return projected;
            }
            @Override
            public boolean isWithinBounds(double tol) {
                // The plane has no edges, so any projection counts as in bounds whatever tol is.
                return true;
            }
            @Override
            public Vector3d getNormal(boolean ccw) {
                final Vector3d normal = plane.getNormal();
                // A clockwise request reverses the plane's normal.
                if(!ccw) {
                    normal.negate();
                }
                return normal;
            }
        };
    }

    @Override
    public PointClassify classify(Point3d p, double tol) {
        // Every point lies inside the unbounded surface, regardless of tol.
        return PointClassify.INSIDE;
    }

}
