package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;

/** Combining planar and line constraints */
public class ConstraintUtil {
    private static final double TOL = 1e-9;

    /** The constraints have no common points to move along */
    public static class NoIntersectionException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * @return true if a point kept to c2 can't move within c1: a line across plane c1, or a plane seen
     *  edge-on from plane c1; false if either is null or of another kind
     */
    public static boolean conflict(ISnapConstraint c1, ISnapConstraint c2) {
        if (c1 instanceof LineConstraint && c2 instanceof PlanarConstraint)
            return conflict(c2, c1);
        if (!(c1 instanceof PlanarConstraint))
            return false;
        Vector3d n = ((PlanarConstraint) c1).plane.getNormal();
        if (c2 instanceof LineConstraint)
            return Math.abs(Math.abs(n.dot(((LineConstraint) c2).dir)) - 1) < TOL;
        if (c2 instanceof PlanarConstraint)
            return Math.abs(n.dot(((PlanarConstraint) c2).plane.getNormal())) < TOL;
        return false;
    }

    /**
     * @return the constraint of the points both constraints allow: the line where two planes meet, or a
     *  line lying in a plane
     * @throws NoIntersectionException if they share no line
     */
    public static ISnapConstraint intersect(ISnapConstraint c1, ISnapConstraint c2) throws NoIntersectionException {
        if (c1 instanceof LineConstraint && c2 instanceof PlanarConstraint)
            return intersect(c2, c1);
        if (c1 instanceof PlanarConstraint && c2 instanceof PlanarConstraint) {
            PlanarConstraint p1 = (PlanarConstraint) c1, p2 = (PlanarConstraint) c2;
            Vector3d n1 = p1.plane.getNormal(), n2 = p2.plane.getNormal();
            Vector3d dir = Util3D.cross(n1, n2);
            double len2 = dir.lengthSquared();
            if (len2 < TOL)
                throw new NoIntersectionException();
            // point on both planes: (-w1 * (n2 x dir) - w2 * (dir x n1)) / |dir|^2
            Vector3d a = Util3D.scale(Util3D.cross(n2, dir), -p1.plane.w);
            a.add(Util3D.scale(Util3D.cross(dir, n1), -p2.plane.w));
            a.scale(1 / len2);
            return new LineConstraint(new Point3d(a), dir);
        }
        if (c1 instanceof PlanarConstraint && c2 instanceof LineConstraint) {
            PlanarConstraint p = (PlanarConstraint) c1;
            LineConstraint l = (LineConstraint) c2;
            if (Math.abs(p.plane.getNormal().dot(l.dir)) < TOL && Math.abs(p.plane.distance(l.point)) < TOL)
                return l;
        }
        throw new NoIntersectionException();
    }
}
