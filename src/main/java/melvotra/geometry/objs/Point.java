/*
 * Models a single location as a primitive that supports bounding, transforms, point pooling,
 * picking and interactive dragging. loc is never reassigned: transform, optimize and the drag
 * handle all build new instances through newPoint, which subclasses can override to keep their own
 * type. The Handle holds the point being dragged and swaps in a new one on each modify, returning
 * the latest point from both modify and end.
 */
package melvotra.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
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

public class Point extends APrimitive implements IPrimitive, IManipulatable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored by reference as given, and equality and hashing follow its coordinates.
     */
    final public Point3d loc;

    public Point(Point3d location) {
        loc = location;
    }

    public Point newPoint(Point3d loc) {
        return new Point(loc);
    }

    @Override
    public Point optimize(IPointOptimizer pool) {
        final Point3d nloc = pool.getExisting(loc);
        // Reference comparison: a pooled point that is equal in value but a different object still
        // yields a new Point holding the pool's instance.
        return (nloc != loc) ? newPoint(nloc) : this;
    }

    @Override
    public int hashCode() {
        // The location's hash plus a fixed constant, so equal locations give equal hashes, as
        // equals requires.
        return 0xFE3F + loc.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Any Point with an equal location matches, including subclass instances.
        return o == this || 
               (o instanceof Point) && ((Point)o).loc.equals(loc);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        aabb.add(loc);
        return aabb;
    }

    @Override
    public boolean getBakeTransform() {
        return true;
    }

    @Override
    public IDOF getDOF() { return IDOF.FREE; }

    @Override
    public IDOF getRetainingDOF() { return IDOF.FREE; }

    @Override
    public IPrimitive transform(TransformInfo ti, int options) {
        if(ti.isIdentity()) return this;
        // An identity transform returns this; otherwise the location is mapped into a new point
        // via newPoint.
        return newPoint(Util3D.xform(ti.getMatrix(), loc));
    }

    @Override
    public int getPrimType() {
        return POINT;
    }

    @Override
    public void pickBox(Object source, 
                        IElemSource<Boolean> visFaceEdges,
                        IIsectFilter filter,
                        ConvexHull region,
                        IBoxCollector isects)
                throws CancelObjectPicking {
        // Reported as one vertex hit when the point lies inside the region within 1e-6.
        if(filter.acceptGeomType(source, GeomType.VERTEX) && region.contains(loc, 1e-6)) {
            isects.addNonFace(source, 0, NO_ELEMENTS);
        }
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter,
                           Object source, IElemSource<Boolean> creases,
                           Point3d rayBegin, Vector3d rayDirN, double maxDist,
                           ITest<AABox> tester)
    {
        if(filter.acceptGeomType(source, GeomType.VERTEX)) {
            // The ray and maxDist are not tested here; the location is added as a vertex candidate
            // whenever vertices are accepted.
            isects.addNonFace(source, loc, GeomType.VERTEX, 0, NO_ELEMENTS);
        }
    }

    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
        // Exactly one handle, for the location itself.
        handles.accept(new Handle(this));
    }

    protected static class Handle implements IHandle {
        /**
         * Replaced on every modify, so it holds the latest dragged point rather than the original.
         */
        private Point geom;

        public Handle(Point geom) {
            this.geom = geom;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == this) return true;
            // Equality depends only on the runtime class, so any two handles of the same class
            // compare equal whichever point they hold.
            if(obj == null || !obj.getClass().equals(getClass())) return false;
            return true;
        }

        @Override
        public IGeomNode getGeom() {
            // Wraps the current, possibly already modified, point in a fresh node on each call.
            return GeomNodeUtil.newNode(geom);
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return null;
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            return null;
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
        }

        @Override
        public Object modify(IsectInfo constraintInfo, Point3d newLoc) {
            // Each move builds a point at newLoc through the current point's newPoint;
            // constraintInfo is not used.
            geom = geom.newPoint(newLoc);
            return geom;
        }

        @Override
        public Object end() {
            return geom;
        }

    }
}
