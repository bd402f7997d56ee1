package melvotra.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.util.Pair;

/** Keeps snapped points on a line */
public class LineConstraint implements ISnapConstraint {

    /** a point of the line */
    public final Point3d point;
    /** unit direction of the line */
    public final Vector3d dir;

    public LineConstraint(Point3d point, Vector3d dir) {
        this.point = point;
        this.dir = Util3D.normalize(new Vector3d(dir));
    }

    /** @return the point of the line nearest to p */
    public Point3d project(Point3d p) {
        Vector3d d = Util3D.vector(point, p);
        return Util3D.linePoint(point, dir, d.dot(dir));
    }

    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir) {
        // closest points of the two lines
        Vector3d r = Util3D.normalize(new Vector3d(rayDir));
        Vector3d w = Util3D.vector(rayBegin, point);
        double b = dir.dot(r);
        double denom = 1 - b * b;
        if (denom < 1e-12) return new Pair<>(null, Collections.emptyList()); // ray along the line
        double d = dir.dot(w), e = r.dot(w);
        double t = (b * e - d) / denom; // along the line
        double s = (e - b * d) / denom; // along the ray
        Point3d onLine = Util3D.linePoint(point, dir, t);
        return new Pair<>(Util3D.linePoint(rayBegin, r, s), Collections.singletonList(new IsectInfo(GeomType.EDGE, this, onLine)));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
        return Collections.singletonList(new IsectInfo(GeomType.EDGE, this, project(p)));
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
        List<IsectInfo> result = new ArrayList<>(snaps.size());
        for (IsectInfo snap : snaps) {
            validateProgress.run();
            if (projectionDir == null) {
                result.add(new IsectInfo(GeomType.EDGE, this, project(snap.isectPoint)));
            } else {
                Pair<Point3d, Collection<IsectInfo>> hit = snapRay(validateProgress, projectionDir, snap.isectPoint, projectionDir);
                result.addAll(hit.v2);
            }
        }
        return result;
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        return new LineConstraint(Util3D.xform(xform, point), Util3D.xform(xform, dir));
    }
}
