package melvotra.scene3d.tools.transform;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.gui.IOffset;
import melvotra.scene3d.gui.ValueEditorUtil;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.units.UnitPoint3D;

/**
 * A tool that transforms the selected geometry through an {@link ITransformMgr}: as the points are
 * clicked (or typed), the subclass sets the transform previewed; when complete, it is committed.
 */
public abstract class ATransformTool extends AdvancedTool {
    private final ITransformMgr d_xformMgr;

    public ATransformTool(IToolController mv, ITransformMgr xformMgr, ModelScene toolScene,
            INativeDisplayProps dispProps, AdvancedTool.IAppHook appHook) {
        super(mv, toolScene, dispProps, appHook);
        d_xformMgr = xformMgr;
    }

    public ITransformMgr getXformMgr() {
        return d_xformMgr;
    }

    /** Commit the transform and start over. */
    @Override
    protected void finish() {
        d_xformMgr.commit(this::reset);
    }

    /** Commit the transform if it is valid. */
    protected void finishIfValid() {
        if (d_xformMgr.isTransformValid())
            finish();
    }

    /** Start over, previewing no transform. */
    @Override
    public void reset() {
        super.reset();
        d_xformMgr.modify(i -> TransformUtil.IDENTITY);
    }

    /**
     * Take a point typed in the value editor as the next point of the tool: a location or an offset from
     * the first point.
     */
    protected void valueEditorChangedHelper(ValueEditor editor, boolean commit) {
        IOffset.DirOffset offset = ValueEditorUtil.getOffset(editor);
        if (offset == null)
            return;
        Unit lu = getAppHook().getNativeLengthUnit();
        MouseHistory history = getClickHistory();
        List<Point3d> committed = history.getCommittedPoints();
        Point3d base = committed.isEmpty() ? null : committed.get(0);
        Point3d p = offset.offset.getPoint3dValue(lu);
        if (offset.relative) {
            if (base == null)
                return;
            p = Util3D.add(base, p);
        }
        Point3d sp = getView().getCamera().project(p);
        history.addPoint(SnapInfo.of(p, new Point2d(sp.x, sp.y)), commit);
        updateEditorState(false);
    }

    /** Show the first point as a location, then the next one as an offset from it. */
    @Override
    protected void updateEditorState(boolean fromMouseEvent) {
        ValueEditor editor = getValueEditor();
        MouseHistory history = getClickHistory();
        List<Point3d> committed = history.getCommittedPoints();
        Point3d temp = history.getTemporaryPoint();
        Unit lu = getAppHook().getNativeLengthUnit();
        if (committed.isEmpty()) {
            editor.setValueType(ValueEditorUtil.LOCATION);
            if (fromMouseEvent && temp != null)
                ValueEditorUtil.setOffset(editor, new IOffset.DirOffset(new UnitPoint3D(temp, lu), false), false);
        } else {
            editor.setValueType(ValueEditorUtil.OFFSET);
            if (fromMouseEvent && temp != null)
                ValueEditorUtil.setOffset(editor, new IOffset.DirOffset(new UnitPoint3D(Util3D.sub(temp, committed.get(0)), lu), true), false);
        }
    }
}
