/*
 * Interactive rotation that collects a center point, then a reference direction, then an angle,
 * either from mouse points or from values typed into the value editor. Both input paths write into
 * one shared RotInfo record through setBase, setV1 and setAngle. Each of those calls update, which
 * redraws the feedback geometry and hands the transform manager a new transform generator. A stage
 * counts as done only when its value is committed and present, and update calls finish once the
 * angle is committed. reset drops the record, so the next getRotation starts from an empty one.
 */
package melvotra.scene3d.tools.transform;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import melvotra.Intl;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.ValueEditor;
import melvotra.gui.format.DoubleListFormat;
import melvotra.gui.format.UDListFormat;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiFormattedFld;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

public class RotateTool extends ATransformTool implements ValueEditor.IListener {
    /**
     * Constant names double as the editor's choice keys through name(), and valueEditorChanged
     * maps the editor's current type back with valueOf, so the two must stay in step.
     */
    private enum Value { BASE, REF_VECTOR, ANGLE }
    
    /**
     * Created lazily by getRotation and nulled by reset; every input stage reads and writes this
     * one record.
     */
    private RotInfo d_rotation = null;
    
    public RotateTool(IToolController mv, ITransformMgr xformMgr, ModelScene toolScene, INativeDisplayProps dispProps,
            AdvancedTool.IAppHook appHook) {
        super(mv, xformMgr, toolScene, dispProps, appHook);
    }

    @Override
    protected void initValueEditor(ValueEditor editor) {
        // BASE takes three values in the app's length unit, REF_VECTOR three plain doubles, and
        // ANGLE one value fixed to degrees; the casts in valueEditorChanged rely on these formats
        // yielding UnitDouble[], double[] and UnitDouble.
        editor.addChoice(Value.BASE.name(), new ValueEditor.Choice(Intl.intl("Rotate Center (x,y,z)"),
                new guiFormattedFld(new UDListFormat(
                getAppHook().getLengthUnitSrc(), 3, 3), null)));
        editor.addChoice(Value.REF_VECTOR.name(), new ValueEditor.Choice(Intl.intl("Reference Direction (x,y,z)"),
                new guiFormattedFld(new DoubleListFormat(3, 3), null)));
        editor.addChoice(Value.ANGLE.name(), new ValueEditor.Choice(Intl.intl("Angle"),
                new guiFormattedFld(new UnitDoubleFormat(
                new ConstantUnitSrc(NonSI.DEGREE_ANGLE)), null)));
    }

    @Override
    public void activate() {
        super.activate();
        // Clears any rotation left from an earlier use, so input starts again at the center point.
        reset();
    }
    
    @Override
    public Point3d getAngledSnapBasis() {
        // Angle snapping is anchored at the rotation center only once that center is committed;
        // before that there is no basis.
        if (getRotation().baseCommitted) return getRotation().base;
        else return null;
    }
    
    //--INTERNAL LOGIC
    
    protected RotInfo getRotation() {
        if (d_rotation == null) d_rotation = new RotInfo();
        return d_rotation;
    }
    
    @Override
    public void reset() {
        d_rotation = null;
        super.reset();
    }
    
    /**
     * base is in native length units, v1 is the reference direction in the working plane, angle is
     * in radians as used by snapAngle, and axis is the working-plane normal copied in by update;
     * each flag is true only when its value was committed and present.
     */
    protected static class RotInfo {
        public Point3d base = null;
        public boolean baseCommitted = false;
        public Vector3d v1 = null;
        public boolean v1Committed = false;
        public double angle = Double.NaN;
        public boolean angleCommitted = false;
        public Vector3d axis = null;
    }
    
    //--VALUE EDITOR IMPL
    
    @Override
    public void valueEditorChanged(ValueEditor editor, boolean commit) {
        RotInfo ri = getRotation();
        Value val = Value.valueOf(editor.getCurrentValueType());
        switch (val) {
            case BASE: {
                UnitDouble[] coords = (UnitDouble[])editor.getValue();
                // Shorter lists are ignored, leaving the stage as it was.
                if (coords.length >= 3) {
                    Point3d p = new UnitPoint3D(coords).
                            getPoint3dValue(getAppHook().getNativeLengthUnit());
                    try {
                        // A typed center goes through the same snap constraint as mouse input, and
                        // only the first constrained result is used; if the constraint throws, the
                        // exception is logged and the base is left unchanged.
                        p = constrain(this, getSnapConstraint(), ()->{}, p)
                                .iterator().next().isectPoint;
                        setBase(ri, p, commit);
                    } catch (CursorTool.ConstraintException e) {
                        TeciLogging.logFlowControlException(e);
                    }
                }
                break;}
            case REF_VECTOR: {
                double[] coords = (double[])editor.getValue();
                if (coords.length >= 3) {
                    // Projecting the origin and the typed vector onto the working plane and taking
                    // their difference removes the part along the normal, e.g. normal (0,0,1)
                    // turns a typed (1,0,1) into (1,0,0).
                    Vector3d vec = new Vector3d(coords);

                    Plane3d plane = getWorkingPlane();
                    Point3d p1 = plane.projectOntoPlane(new Point3d(0d,0d,0d));
                    Point3d p2 = plane
                            .projectOntoPlane(new Point3d(vec.x, vec.y, vec.z));
                    vec = Util3D.vector(p1, p2);
                    double len = vec.length();
                    // A vector parallel to the normal, such as (0,0,2) with a z normal, projects
                    // to near zero length, so the direction is cleared and left uncommitted
                    // instead of being divided by almost nothing.
                    if (!theUtil.eq0(len, 1E-6)) {
                        vec.scale(1D / len);
                        setV1(ri, vec, commit);
                    } else setV1(ri, null, false);
                }
                break;}
            case ANGLE: {
                UnitDouble angle = (UnitDouble)editor.getValue();
                setAngle(ri, angle.getValue(getAppHook().getNativeAngleUnit()), commit);
                break;}
        }
        // false means the editor only switches fields here and does not overwrite what the user
        // typed.
        updateEditorState(false);
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        RotInfo ri = getRotation();
        // Each mouse point fills the first stage not yet committed; uncommitted points only
        // preview that stage, committed ones move on to the next.
        if (!ri.baseCommitted)
            setBase(ri, getBase(ri, p), p.committed);
        else if (!ri.v1Committed)
            setV1(ri, getV1(ri, p), p.committed);
        else if (!ri.angleCommitted)
            setAngle(ri, getAngle(ri, p), p.committed);
    }
    
    @Override
    public void mouseLost(MouseHistory history) {
        getXformMgr().inputChanged();
    }
    
    private Point3d getBase(RotInfo ri, MouseHistory.Point p) {
        return p.p;
    }

    private Vector3d getV1(RotInfo ri, MouseHistory.Point p) {
        // A point exactly on the center gives no direction, so the stage stays empty.
        if (p.p.equals(ri.base)) return null;
        return Util3D.vectorN(ri.base, p.p);
    }
    
    private double getAngle(RotInfo ri, MouseHistory.Point p) {
        // The angle runs from v1 to the center-to-cursor direction about the working-plane normal;
        // NaN is returned when the cursor is within 1E-6 of the center or the DOF is NONE.
        Vector3d v2 = Util3D.vector(ri.base, p.p);
        double len = v2.length();
        if (!theUtil.eq0(len, 1E-6)) {
            Vector3d axis = getWorkingPlane().getNormal();
            v2.scale(1D / len);
            double angle = Util3D.angle(ri.v1, v2, axis);
            
            IDOF dof = getXformMgr().getDOF();
            if (dof == IDOF.NONE) return Double.NaN;
            double snappedAngle = snapAngle(angle, dof);
            if (snappedAngle != angle) {
                angle = snappedAngle;
                Matrix4d rot = Util.rotMat(axis.x, axis.y, axis.z, angle);
                v2 = new Vector3d(ri.v1); rot.transform(v2);
            }
            
            // Values within 1E-9 of pi are set to exactly pi so that a half turn is stored
            // exactly.
            if (theUtil.eq(angle, Math.PI, 1E-9)) angle = Math.PI; //Normalize angle
            return angle;
        }
        return Double.NaN;
    }
    
    private static double snapAngle(double angle, IDOF dof) {
        // With aligned DOF the angle rounds to the nearest quarter turn: 1.2 rad gives
        // 1.2/(pi/2)=0.76, rounded to 1, returning pi/2; -2.0 gives -1.27, rounded to -1,
        // returning -pi/2.
        if (!IDOF.isAligned(dof)) return angle;
        
        //Here snap angle to nearest Pi/2.
        double mul = angle / (0.5D * Math.PI);
        mul = Math.round(mul);
        return mul * Math.PI * 0.5D;
    }
    
    private void setBase(RotInfo ri, Point3d base, boolean commit) {
        ri.base = base;
        // A null base can never be committed, so committing nothing keeps the stage open.
        ri.baseCommitted = commit && (base != null);
        update(ri);
    }

    private void setV1(RotInfo ri, Vector3d v1, boolean commit) {
        ri.v1 = v1;
        ri.v1Committed = commit && (v1 != null);
        update(ri);
    }

    private void setAngle(RotInfo ri, double angle, boolean commit) {
        ri.angle = angle;
        ri.angleCommitted = commit && !Double.isNaN(angle);
        update(ri);
    }
    
    @Override
    protected void updateEditorState(boolean fromMouseEvent) {
        RotInfo ri = getRotation();
        // The editor always shows the first uncommitted stage, and values are written back into it
        // only for mouse-driven updates.
        if (!ri.baseCommitted) {
            getValueEditor().setValueType(Value.BASE.name());
            if (fromMouseEvent && (ri.base != null)) {
                UnitPoint3D p3d = new UnitPoint3D(ri.base, 
                        getAppHook().getNativeLengthUnit());
                UnitDouble[] coords = {p3d.xu(), p3d.yu(), p3d.zu()};
                getValueEditor().setValue(coords);
            }
        }
        else if (!ri.v1Committed) {
            getValueEditor().setValueType(Value.REF_VECTOR.name());
            if (fromMouseEvent && (ri.v1 != null)) {
                double[] coords = {ri.v1.x, ri.v1.y, ri.v1.z};
                getValueEditor().setValue(coords);
            }
        } else if (!ri.angleCommitted) {
            getValueEditor().setValueType(Value.ANGLE.name());
            if (fromMouseEvent && !Double.isNaN(ri.angle)) {
                getValueEditor().setValue(new UnitDouble(ri.angle, 
                        getAppHook().getNativeAngleUnit()));
            }
        }
    }
    
    private void update(RotInfo ri) {
        Plane3d plane = getWorkingPlane();
        // With no working plane the axis is null; the assert records that an angle is expected
        // only when a plane exists.
        Vector3d axis = plane != null? plane.getNormal() : null;
        ri.axis = axis;

        List<IGeom> geoms = new ArrayList<>();
        PropsBuilder props = new PropsBuilder();
        if (!Double.isNaN(ri.angle)) {
            assert axis != null;
            View view = getView();
            // 25 screen units converted to world length at the center, so the arc keeps the same
            // on-screen size at any zoom.
            double angleRadius = view.screenToWorld(25D, ri.base);
            Vector3d cs_x = ri.v1;
            Vector3d cs_z = axis;
            // Local frame with x along v1, z along the normal and y = z × x; as matrix columns,
            // after the translation to base, it lays the 2D arc in the plane so it sweeps from v1
            // about the normal.
            Vector3d cs_y = Util3D.cross(cs_z, cs_x);

            Matrix4d xform = Util.translateMat(ri.base.x, ri.base.y, ri.base.z);
            Matrix4d arcXform = new Matrix4d(
                    cs_x.x, cs_y.x, cs_z.x, 0,
                    cs_x.y, cs_y.y, cs_z.y, 0,
                    cs_x.z, cs_y.z, cs_z.z, 0,
                    0, 0, 0, 1D);
            xform.mul(arcXform);

            Arc2D.Double arc =
                    ShapeUtil.newCircularArc(0, 0, angleRadius, 0, ri.angle, ri.angle >= 0D);
            IGeom geom = new ShapeGeom(arc, xform);
            geoms.add(geom);
            props.add(new IPrimProps.Edge(Color.BLUE, 2D,
                    IPrimProps.DEF_STIPPLE, 0));

            Point3d v2p1 = ri.base;
            Vector3d v2 = new Vector3d(ri.v1);
            Matrix4d rotXform = Util.rotMat(axis.x, axis.y, axis.z, ri.angle);
            rotXform.transform(v2);
            // The green ray is v1 rotated by the angle, extended out to the view frustum.
            Point3d v2p2 = projectToFrustum(ri.base, v2);
            geoms.add(new LineSeg(v2p1, v2p2));
            props.add(new IPrimProps.Edge(Color.GREEN, 3D,
                    IPrimProps.DEF_STIPPLE, 0));
        }

        if (ri.v1 != null) {
            Point3d v1p1 = ri.base;
            Point3d v1p2 = projectToFrustum(ri.base, ri.v1);
            geoms.add(new LineSeg(v1p1, v1p2));
            props.add(new IPrimProps.Edge(Color.RED, 3D,
                    IPrimProps.DEF_STIPPLE, 0));
        }

        if (ri.base != null) {
            geoms.add(new Point(ri.base));
            props.add(new IPrimProps.Vertex(Color.RED, 10D));
        }
        // Props are added in the same order as geoms (blue arc, green ray, red ray, red point), so
        // each style matches its geometry by position.
        updateToolDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)),
                props.finalizeProps());

        // The transform is pushed on every update; a NaN angle yields an identity generator.
        setTransform(ri);

        if (ri.angleCommitted) finish();
        repaintSurface();
    }
    
    protected void setTransform(RotInfo ri) {
        getXformMgr().modify(generateTransforms(() -> getXformMgr().getDOF(),
                ri.base, ri.axis, ri.angle));
    }

    /**
     * Returns a function from index ix to a rotation by (ix+1)*rotAngle about the axis through
     * base, built as translate(base)·rotate·translate(-base); e.g. rotAngle pi/2 and ix 1 rotate
     * by pi. A rotation the current DOF does not accept gives identity, and the DOF supplier is
     * read on each call.
     */
    public static IntFunction generateTransforms(Supplier<IDOF> dof, Point3d base,
            Vector3d axis, double rotAngle) {
        if (!Double.isNaN(rotAngle)) {
            return ix -> {
                double angle = ((ix + 1) * rotAngle);
                ITransform rotMat = TransformUtil.rotate(axis.x, axis.y, axis.z, angle);
                if (!rotMat.getInfo().isAccepted(dof.get())) {
                    return TransformUtil.IDENTITY;
                } else {
                    ITransform xform = TransformUtil.translate(base.x, base.y, base.z);
                    xform = xform.concatenate(rotMat);
                    xform = xform.concatenate(TransformUtil.translate(
                            -base.x, -base.y, -base.z));
                    return xform;
                }
            };
        } else return i -> TransformUtil.IDENTITY;
    }

    @Override
    protected Plane3d getWorkingPlane() {
        RotInfo ri = getRotation();
        // In a perspective view with a committed center, angles are measured in the horizontal
        // plane through that center (normal +z) instead of the base class plane.
        if ((getView().getCamera() instanceof PerspectiveCamera) && ri.baseCommitted) {
            return new Plane3d(new Vector3d(0D,0D,1D), ri.base);
        } else return super.getWorkingPlane();
    }
}
