package melvotra.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/** Restricts the points a tool may snap to (e.g. to a plane or a line) */
public interface ISnapConstraint {
    /**
     * Snaps a pick ray onto the constraint.
     * @param viewDir the view direction
     * @return pair(the point of the ray that was snapped, or null if none; the constrained hits)
     */
    Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir);

    /** @return the hits of the constraint closest to p (empty if none) */
    Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p);

    /**
     * Moves existing snaps onto the constraint.
     * @param projectionDir direction along which the snaps are moved, or null to move each to its closest point
     */
    Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir);

    /** @return the constraint moved by the transform */
    ISnapConstraint transform(Matrix4d xform);
}
