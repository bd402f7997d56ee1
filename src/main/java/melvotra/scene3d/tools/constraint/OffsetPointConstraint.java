/*
 * Wraps another snap constraint: ray snapping is passed straight through, while snapping a point
 * yields a single vertex hit at that point shifted by a fixed offset vector. With a projection
 * direction the wrapped constraint handles point snapping instead; transform applies the matrix to
 * both the wrapped constraint and the offset.
 */
package melvotra.scene3d.tools.constraint;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;

public class OffsetPointConstraint implements ISnapConstraint {

    public final ISnapConstraint rayConstraint;
    public final Vector3d offset;

    public OffsetPointConstraint(ISnapConstraint rayConstraint, Vector3d offset) {
        this.rayConstraint = rayConstraint;
        this.offset = offset;
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir) {
        return rayConstraint.snapRay(validateProgress, viewDir, rayBegin, rayDir);
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
        Point3d offsetPoint = Util3D.add(p, offset);
        // The hit names this constraint as its source; for p = (1, 2, 3) and offset (0, 0, 5) the
        // vertex lands at (1, 2, 8).
        return Collections.singleton(new IsectInfo(GeomType.VERTEX, this, offsetPoint));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
        if(projectionDir != null)
            return rayConstraint.snapPoint(validateProgress, snaps, projectionDir);
        else
            return snapPoint(validateProgress, snaps.iterator().next().isectPoint);
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        // Returns a new constraint, leaving this one and its offset untouched.
        return new OffsetPointConstraint(
            rayConstraint.transform(xform),
            Util3D.xform(xform, offset)
        );
    }
}
