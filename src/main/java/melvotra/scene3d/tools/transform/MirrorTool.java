/*
 * Builds a mirror transform from two picked points: the first anchors the mirror plane, and the
 * second sets its direction within the working plane. On each history update it draws the picked
 * points and a red stipple line along the plane, then gives the transform manager either the
 * mirror about that plane or the identity when no plane is defined or the mirror is not accepted.
 * Uncommitted cursor moves only preview the result, and the tool finishes once two points are
 * committed.
 */
package melvotra.scene3d.tools.transform;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;

public class MirrorTool extends ATransformTool {

    public MirrorTool(IToolController mv, ITransformMgr xformMgr, ModelScene toolScene,
            INativeDisplayProps dispProps, AdvancedTool.IAppHook appHook) {
        super(mv, xformMgr, toolScene, dispProps, appHook);
    }

    protected Plane3d getPlane(Point3d p1, Point3d p2) {
        // plane is perpendicular to the working plane and contains p1 and p2;
        // its normal is perpendicular to both the working plane's normal and p1->p2
        Plane3d workingPlane = getWorkingPlane();
        // Example: working-plane normal (0, 0, 1) with p1 = (0, 0, 0) and p2 = (1, 0, 0) gives
        // normal (0, 1, 0), a plane through the x axis that mirrors y to -y.
        Vector3d u = workingPlane.getNormal();
        Vector3d v = Util3D.vector(p1, p2);
        Vector3d normal = Util3D.cross(u, v);
        normal.normalize();
        return new Plane3d(normal, p1);
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        // Includes the temporary point, so the preview follows the cursor before the second point
        // is committed.
        List<Point3d> points = history.getAllPoints();

        List<IGeom> geoms = new ArrayList<>();
        PropsBuilder props = new PropsBuilder();

        // draw line indicating plane of reflection and point for reflection
        if(points.size() > 1) {
            // The line runs from the first point toward the second, which lies inside the mirror
            // plane, and is extended both ways by projecting along dir and then along its
            // negation.
            Vector3d dir = Util3D.vector(points.get(0), points.get(1));
            // draw line indicating mirror plane
            Point3d p1 = projectToFrustum(points.get(0), dir);
            dir.negate();
            Point3d p2 = projectToFrustum(points.get(0), dir);
            geoms.add(new LineSeg(p1, p2));
            // Each geometry's props are added right after it, keeping the geometry and props
            // sequences in the same order.
            props.add(new IPrimProps.Edge(Color.RED, 3.0, IPrimProps.DEF_STIPPLE, 0));
            // draw second point defining mirror plane
            geoms.add(new Point(points.get(1)));
            props.add(new IPrimProps.Vertex(Color.RED, 10.0));
        }

        if(points.size() > 0) {
            geoms.add(new Point(points.get(0)));
            props.add(new IPrimProps.Vertex(Color.RED, 10.0));
        }

        updateToolDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());

        // fall back to the identity transform when no acceptable mirror plane is defined
        Runnable setXform = () -> {
            if (points.size() > 1) {
                Plane3d plane = getPlane(points.get(0), points.get(1));
                // The mirror is applied only when the manager's degrees of freedom accept it;
                // otherwise, or with fewer than two points, every part is reset to the identity so
                // no stale mirror remains.
                if (TransformUtil.mirror(plane).getInfo().isAccepted(getXformMgr().getDOF())) {
                    setTransform(plane);
                    return;
                }
            }
            getXformMgr().modify(i -> TransformUtil.IDENTITY);
        };
        setXform.run();

        // Finishing waits for two committed points; the temporary point is not counted.
        if(history.committedSize() == 2)
            finish();

        repaintSurface();
    }

    @Override
    public void mouseLost(MouseHistory history) {
        // must reset...
        getXformMgr().inputChanged();
    }

    /**
     * The same mirror transform is returned for every part index, so all parts are reflected about
     * one plane.
     */
    protected void setTransform(Plane3d plane) {
        final ITransform xform = TransformUtil.mirror(plane);
        getXformMgr().modify(i -> xform);
    }
}
