/*
 * Interactive move in which the first point sets the start, the current point sets the end, and
 * their difference becomes the translation given to the transform manager. Each mouse point
 * redraws a red line and start dot and replaces the transform generator. Once two points are
 * committed, finishIfValid is called. Typed locations and offsets go through the base class editor
 * helper.
 */
package melvotra.scene3d.tools.transform;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.UniformProps;
import melvotra.scene3d.gui.ValueEditorUtil;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;

public class TranslateTool extends ATransformTool
        implements ValueEditor.IListener {
    
    public TranslateTool(IToolController mv, ITransformMgr xformMgr, 
            ModelScene toolScene, INativeDisplayProps dispProps,
            AdvancedTool.IAppHook appHook) {
        super(mv, xformMgr, toolScene, dispProps, appHook);
    }
    
    //--VALUE EDITOR IMPL
    
    @Override
    protected void initValueEditor(ValueEditor editor) {
        super.initValueEditor(editor);
        ValueEditorUtil.configure(editor, getAppHook().getLengthUnitSrc(),
                ValueEditorUtil.LOCATION, ValueEditorUtil.OFFSET);
    }

    @Override
    public void valueEditorChanged(ValueEditor editor, boolean commit) {
        valueEditorChangedHelper(editor, commit);
    }
    
    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        // p1 is the first point in the click history, while p2 is the incoming point, used only
        // once the history holds two or more, so the cursor drags the end.
        List<Point3d> points = getClickHistory().getAllPoints();
        Point3d p1 = (points.size() >= 1)? points.get(0) : null;
        Point3d p2 = (points.size() >= 2)? p.p : null;
        
        update(p1, p2);

        if (history.committedSize() >= 2)
            finishIfValid();
    }
    
    @Override
    public void mouseLost(MouseHistory history) {
        getXformMgr().inputChanged();
    }
    
    /**
     * false keeps points off the working plane, so a move may leave it.
     */
    @Override
    protected boolean getSnapToWorkingPlane() {
        return false;
    }
    
    //--INTERNAL LOGIC
    
    private void update(Point3d p1, Point3d p2) {  
        IPrimProps dprops = new IPrimProps.GenericProps(Color.RED, null, 3D, 
                IPrimProps.DEF_STIPPLE, 10D, 0);
        
        List<IGeom> geoms = new ArrayList<>();
        if (p2 != null) geoms.add(new LineSeg(p1, p2));
        if (p1 != null) geoms.add(new Point(p1));
        updateToolDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)),
                new UniformProps(dprops));
        
        if (p2 != null) {
            Vector3d dir = Util3D.vector(p1, p2);
            setTransform(dir);
        } else {
            // With only a start point, the identity is set so objects preview unmoved.
            getXformMgr().modify(i -> TransformUtil.IDENTITY);
        }
        
        repaintSurface();
    }
    
    protected void setTransform(Vector3d dir) {
        getXformMgr().modify(generateTransforms(dir));
    }

    /**
     * Index ix moves by dir times ix+1: dir (2,0,0) gives (2,0,0) at ix 0 and (6,0,0) at ix 2.
     */
    public static IntFunction<ITransform> generateTransforms(Vector3d dir) {
        return ix -> {
            Vector3d moveVec = Util3D.scale(dir, ix+1);
            return TransformUtil.translate(moveVec.x, moveVec.y, moveVec.z);
        };
    }
}
