package melvotra.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.util.Pair;

/** Keeps snapped points on a plane */
public class PlanarConstraint implements ISnapConstraint {

    public final Plane3d plane;

    public PlanarConstraint(Plane3d plane) {
        this.plane = plane;
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir) {
        Point3d p = intersect(rayBegin, rayDir);
        if (p == null) return new Pair<>(null, Collections.emptyList());
        return new Pair<>(p, Collections.singletonList(new IsectInfo(GeomType.FACE, this, p)));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
        return Collections.singletonList(new IsectInfo(GeomType.FACE, this, plane.projectOntoPlane(p)));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
        List<IsectInfo> result = new ArrayList<>(snaps.size());
        for (IsectInfo snap : snaps) {
            validateProgress.run();
            Point3d p = projectionDir == null ? plane.projectOntoPlane(snap.isectPoint) : intersect(snap.isectPoint, projectionDir);
            if (p != null) result.add(new IsectInfo(GeomType.FACE, this, p));
        }
        return result;
    }

    /** @return where the line through p along dir meets the plane, or null if they are parallel */
    private Point3d intersect(Point3d p, Vector3d dir) {
        double denom = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
        double len = dir.length() * Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
        if (len == 0 || Math.abs(denom) <= 1e-12 * len) return null;
        double t = -(plane.x * p.x + plane.y * p.y + plane.z * p.z + plane.w) / denom;
        Point3d result = new Point3d(dir);
        result.scaleAdd(t, p);
        return result;
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        return new PlanarConstraint(plane.transformBy(xform));
    }
}
