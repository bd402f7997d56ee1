package melvotra.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.IUnitSrc;
import melvotra.util.Pair;

/**
 * A tool that builds its input from clicked points: the left-button clicks (and drags) of the snapped
 * cursor are recorded in a {@link MouseHistory}, whose points the subclass interprets as they come.
 * The values can also be typed in the tool's {@link ValueEditor}. The tool draws its feedback in a
 * tool scene.
 */
public abstract class AdvancedTool extends CursorTool implements MouseHistory.IListener {

    /** What the tool needs from the application. */
    public interface IAppHook {
        /** Unit lengths are shown in. */
        IUnitSrc getLengthUnitSrc();

        /** Unit of model lengths. */
        Unit getNativeLengthUnit();

        /** Unit of model angles. */
        Unit getNativeAngleUnit();
    }

    private final ModelScene d_toolScene;
    private final INativeDisplayProps d_dispProps;
    private final IAppHook d_appHook;
    private final MouseHistory d_history = new MouseHistory();
    private ValueEditor d_valueEditor;
    private GeomDisplay d_display;
    private DisplayGeom d_displayGeom;

    public AdvancedTool(IToolController mv, ModelScene toolScene, INativeDisplayProps dispProps, IAppHook appHook) {
        super(mv, null);
        d_toolScene = toolScene;
        d_dispProps = dispProps;
        d_appHook = appHook;
        d_history.addListener(this);
    }

    public IAppHook getAppHook() {
        return d_appHook;
    }

    public MouseHistory getClickHistory() {
        return d_history;
    }

    /** The tool's value editor, created on first use. */
    public ValueEditor getValueEditor() {
        if (d_valueEditor == null) {
            d_valueEditor = new ValueEditor(getAttachedComponent());
            initValueEditor(d_valueEditor);
            if (this instanceof ValueEditor.IListener)
                d_valueEditor.addListener((ValueEditor.IListener) this);
        }
        return d_valueEditor;
    }

    /** Add the tool's choices of values to its editor. */
    protected void initValueEditor(ValueEditor editor) {
    }

    /**
     * Show the value being entered in the value editor.
     * @param fromMouseEvent true if the mouse changed it, false if it was typed
     */
    protected void updateEditorState(boolean fromMouseEvent) {
    }

    /** The tool's operation is complete. */
    protected abstract void finish();

    @Override
    public void activate() {
        super.activate();
        getValueEditor().attach();
    }

    @Override
    public void deactivate() {
        getValueEditor().detach();
        reset();
        super.deactivate();
    }

    /** Start over: forget the points and remove the feedback. */
    @Override
    public void reset() {
        super.reset();
        d_history.reset();
        if (d_display != null) {
            d_toolScene.removeObjects(d_display);
            d_display = null;
        }
    }

    //--GEOMETRY

    protected Plane3d getWorkingPlane() {
        return getModelView().getWorkingPlane();
    }

    /** @return true to keep the points on the working plane, false to let them snap anywhere */
    protected boolean getSnapToWorkingPlane() {
        return true;
    }

    /** @return the point from which angles are snapped, or null */
    public Point3d getAngledSnapBasis() {
        return null;
    }

    /** @return a point along dir from p that lies beyond the visible part of the view */
    protected Point3d projectToFrustum(Point3d p, Vector3d dir) {
        int w = getView().getSurface().getWidth(), h = getView().getSurface().getHeight();
        double len = getView().screenToWorld(Math.hypot(w, h), p);
        return Util3D.linePoint(p, Util3D.normalize(new Vector3d(dir)), len);
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo() {
        return new Pair<>(SnapMode.ANY, null);
    }

    @Override
    public ISnapConstraint getSnapConstraint() {
        return getSnapToWorkingPlane() ? new PlanarConstraint(getWorkingPlane()) : null;
    }

    /** Points not snapped to geometry lie in the plane parallel to the working plane through the first point. */
    @Override
    public ISnapConstraint getDefaultConstraint() {
        List<Point3d> points = d_history.getCommittedPoints();
        return points.isEmpty() ? new PlanarConstraint(getWorkingPlane()) : suggestPlanarContraint(points.get(0));
    }

    //--DISPLAY

    /** Show the tool's feedback geometry. */
    protected void updateToolDisplay(IGeomNode node, IPropsSrc props) {
        d_displayGeom = new DisplayGeom(node, props);
        if (d_display == null) {
            d_display = new GeomDisplay(d_dispProps, p -> d_displayGeom);
            d_toolScene.addObjects(d_display);
        } else {
            d_display.update();
        }
    }

    @Override
    public void markNativeDirty() {
        if (d_display != null)
            d_display.update();
    }

    //--EVENTS

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        d_history.mousePressed(this, e, getP1());
        updateEditorState(true);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        d_history.mouseReleased(this, e, getP1());
        updateEditorState(true);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);
        d_history.mouseDragged(this, e, getP1());
        updateEditorState(true);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        d_history.mouseMoved(this, e, getP1());
        updateEditorState(true);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        d_history.mouseExited(e);
    }
}
