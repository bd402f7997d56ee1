/*
 * Chains an ordered array of sub-curves into one curve by running each operation on every member
 * and combining the results. Bounding boxes accumulate into one box, meshes are merged, projection
 * keeps the closest result, and transforms or pooling rebuild the array. Picking routes the
 * caller's collector through a wrapper that reports every hit under element index 0, so the whole
 * chain counts as one element. Manipulation wraps each member's handles in a Handle that remembers
 * the member index and rebuilds the PolyCurve with that slot replaced after each change.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;

public class PolyCurve extends ACurve implements ICurve, IManipulatable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored as given without copying; the code here never writes into this array, and edits
     * produce new arrays.
     */
    final public ICurve[] curves;

    public PolyCurve(ICurve... curves) {
        this.curves = curves;
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        for(ICurve curve: curves) {
            curve.getBoundingBox(aabb);
        }
        return aabb;
    }

    @Override
    public PolyCurve reverse() {
        final ICurve[] revCurves = new ICurve[curves.length];
        // Reverses both the order and each member: curves A, B, C become C', B', A', where ' is
        // reverse() and end is the last index.
        for(int m = 0, end = curves.length-1; m < curves.length; ++m) {
            revCurves[m] = curves[end-m].reverse();
        }
        return new PolyCurve(revCurves);
    }

    @Override
    public ICurve optimize(IPointOptimizer pool) {
        final ICurve[] newCurves = new ICurve[curves.length];
        boolean modified = false;
        for(int m = 0; m < curves.length; ++m) {
            final ICurve subCurve = curves[m];
            final ICurve newSubCurve = subCurve.optimize(pool);
            // Identity comparison records whether the pool replaced any member; if none were
            // replaced, this is returned and the new array is discarded.
            modified |= (subCurve != newSubCurve);
            newCurves[m] = newSubCurve;
        }
        return modified ? new PolyCurve(newCurves) : this;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    @Override
    public IDOF getRetainingDOF() { return IDOF.FREE; }

    @Override
    public PolyCurve transform(TransformInfo ti, int options) {
        if(ti.isIdentity()) return this;

        final ICurve[] newCurves = new ICurve[curves.length];
        for(int m = 0; m < curves.length; ++m) {
            // Every member gets the same transform and options, and the result is always a new
            // PolyCurve.
            newCurves[m] = curves[m].transform(ti, options);
        }
        return new PolyCurve(newCurves); 
    }

    @Override
    public Mesh getSegments(double errorTol) {
        final Mesh[] meshes = new Mesh[curves.length];
        for(int m = 0; m < curves.length; ++m) {
            // All members are tessellated to the same tolerance before merging.
            meshes[m] = curves[m].getSegments(errorTol);
        }
        return Mesh.merge(meshes);
    }

    @Override
    public void pickBox(Object source, 
                        IElemSource<Boolean> visFaceEdges,
                        IIsectFilter filter,
                        ConvexHull region,
                        IBoxCollector isects)
                throws CancelObjectPicking {
        if(filter.acceptGeomType(source, GeomType.EDGE)) {
            // Maps every reported element index to 0, so hits from any member are reported under
            // index 0.
            final AdjustIxBoxCollector overridePrimIx =
                new AdjustIxBoxCollector(isects, ix -> 0);
            for(final ICurve geom: curves) {
                // Members receive ALL_CREASE in place of the caller's visFaceEdges.
                geom.pickBox(source, Elements.ALL_CREASE, filter, region, overridePrimIx);
            }
        }
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter,
                           Object source, IElemSource<Boolean> creases,
                           Point3d rayBegin, Vector3d rayDirN, double maxDist,
                           ITest<AABox> tester)
    {
        // Unlike pickBox, no geometry type is checked here; each member applies the filter itself.
        final AdjustIxIsectCollector overridePrimIx = new AdjustIxIsectCollector(isects, ix -> 0);
        for(final ICurve geom: curves) {
            // validate runs on the caller's collector, not on the wrapper, before each member is
            // picked.
            isects.validate();
            geom.pickPoints(overridePrimIx, filter, source, Elements.ALL_CREASE, rayBegin, rayDirN, maxDist, tester);
        }
    }

    @Override
    public Point3d project(Point3d p, double tol) {
        Point3d nearestp = null;
        double nearestDistSq = Double.MAX_VALUE;
        for(ICurve curve: curves) {
            final Point3d nearp = curve.project(p, tol);
            final double distsq = p.distanceSquared(nearp);
            // Strict less-than keeps the earliest member on ties; with no members the result is
            // null.
            if(distsq < nearestDistSq) {
                nearestDistSq = distsq;
                nearestp = nearp;
            }
        }
        return nearestp;
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
        for(int m = 0; m < curves.length; ++m) {
            final ICurve curve = curves[m];
            if(curve instanceof IManipulatable) {
                // A copy of m for the lambda, because the loop variable is not effectively final.
                final int ix = m;
                ((IManipulatable)curve).generateManipHandles((IHandle handle) -> {
                    // Each member handle is wrapped with its index so that its results are written
                    // back into the right slot.
                    handles.accept(new Handle(this, ix, handle));
                });

            }
        }
    }

    private static class Handle implements IHandle {

        /**
         * The latest rebuilt curve, replaced by each modify and by end.
         */
        private PolyCurve d_geom;
        private final int d_curveIx;
        private final IHandle d_curveHandle;
        /**
         * Snapshot of the member array, taken in begin and cleared in end; replace reads it
         * whenever the member returns a curve, so begin must come before modify or end.
         */
        private ICurve[] t_curves;

        public Handle(PolyCurve geom, int curveIx, IHandle curveHandle) {
            d_geom = geom;
            d_curveIx = curveIx;
            d_curveHandle = curveHandle;
        }

        @Override
        public boolean equals(Object obj) {
            // Handles match when they wrap equal member handles at the same index, whichever
            // PolyCurve they came from.
            return obj == this || (obj instanceof Handle) &&
                ((Handle)obj).d_curveIx == d_curveIx &&
                ((Handle)obj).d_curveHandle.equals(d_curveHandle);
        }

        @Override
        public IGeomNode getGeom() {
            // Geometry, pick filter and constraint all come straight from the member's handle.
            return d_curveHandle.getGeom();
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return d_curveHandle.getPickFilter();
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            return d_curveHandle.getConstraint(handleLoc);
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            // The array is copied before the member's own begin, so later replacements change only
            // copies.
            t_curves = Arrays.copyOf(d_geom.curves, d_geom.curves.length);
            d_curveHandle.begin(handleLoc, constraint);
        }

        @Override
        public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
            final Object curveMod = d_curveHandle.modify(constraintInfo, newLoc);
            // Each step rebuilds from the begin snapshot, so only the latest member result
            // appears, not an accumulation of them.
            d_geom = replace(curveMod);
            return d_geom;
        }

        @Override
        public Object end() {
            // end takes the member handle's final result, then drops the snapshot.
            d_geom = replace(d_curveHandle.end());
            t_curves = null;
            return d_geom;
        }

        private PolyCurve replace(final Object modified) {
            PolyCurve result = d_geom;
            // A result that is not a curve leaves the current PolyCurve unchanged.
            if(modified instanceof ICurve) {
                // Cloned on each call, so PolyCurves returned by earlier modify calls keep their
                // own arrays.
                final ICurve[] curves = t_curves.clone();
                curves[d_curveIx] = (ICurve)modified;
                result = new PolyCurve(curves);
            }
            return result;
        }

    }

}
