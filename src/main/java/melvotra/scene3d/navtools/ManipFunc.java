/*
 * Lets the cursor tool grab one handle held by a HandleMgr and move it, while showing the move as
 * typed offsets in a ValueEditor. A left press over a highlighted handle starts a manipulation at
 * the hit point. Mouse moves and drags then feed the tool's final snap into the manager. A left
 * release after a change commits the move, and a right press or cancel ends it without committing.
 * While a handle is being moved, snapping follows the handle's pick filter and the manager's
 * constraint; in an orthographic view that constraint is cut with, or replaced by, a plane facing
 * the camera. Values typed into the editor come back through valueEditorChanged and move the
 * handle the same way.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.ManipException;
import melvotra.gui.ValueEditor;
import melvotra.io.TeciLogging;
import melvotra.scene3d.gui.IOffset;
import melvotra.scene3d.gui.ValueEditorUtil;
import melvotra.scene3d.manip.HandleMgr;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.picking.ConstraintUtil;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * An {@link IToolFunction} that modifies a single instance of a {@link melvotra.geometry.manip.IHandle}
 * from a {@link HandleMgr}.
 */
public class ManipFunc extends AToolFunction<CursorTool> implements ValueEditor.IListener 
{
	private final IToolController d_controller;
	private final HandleMgr d_handleMgr;
	private final GeomPicker d_picker;
	/**
	 * Pick tolerance handed to findHighlightHandle, both for hover highlighting and for choosing
	 * the handle on a left press.
	 */
	private final double d_pickTol;
	private final IUnitSrc d_lenUnit;
	private static final Logger LOGGER = Logger.getLogger(ManipFunc.class.getName());
	
	// attached by activate
	private ValueEditor d_valueEditor;
	/**
	 * Set by activate and cleared by deactivate; valueEditorChanged commits through it because the
	 * editor callback carries no tool.
	 */
	private CursorTool t_tool;
	
	public ManipFunc(IToolController controller,
			HandleMgr handleMgr, GeomPicker picker, double pickTol, 
			IUnitSrc lenUnit) {
		d_controller = controller;
		d_handleMgr = handleMgr;
		d_picker = picker;
		d_pickTol = pickTol;
		d_lenUnit = lenUnit;
	}
	
	@Override
	public boolean isAltMenuAccessEnabled()
	{
		return false;
	}

	@Override
	public void activate(CursorTool tool) {
		t_tool = tool;
		// Dropping the old editor makes getValueEditor build a fresh one bound to this tool's
		// attached component.
		d_valueEditor = null;
		getValueEditor(tool).attach();
	}

	@Override
	public void deactivate(CursorTool tool) {
		getValueEditor(tool).detach();
		t_tool = null;
	}

	/**
	 * Builds the editor lazily on first use and registers this object as its listener, so typed
	 * values arrive in valueEditorChanged.
	 */
	protected ValueEditor getValueEditor(CursorTool tool)
	{
		if (d_valueEditor != null) return d_valueEditor;
		d_valueEditor = new ValueEditor(tool.getAttachedComponent());
		d_valueEditor.addListener(this);
		ValueEditorUtil.configure(d_valueEditor, d_lenUnit, ValueEditorUtil.OFFSET);
		return d_valueEditor;
	}
	
	public Cursor getCursor(CursorTool tool) { return null; }
	public boolean showDragGuides(CursorTool tool) { return false; }
	public boolean isDrawable(CursorTool tool) { return !(tool.getFunction() instanceof CompositeFunc); }
	public Point3d getAngledSnapBasis(CursorTool tool) {
		// Angled snapping is measured from the manipulation's start point, and only while a handle
		// is being modified.
		return d_handleMgr.isModifying() ? d_handleMgr.getManipBegin() : null;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
	{
		if (d_handleMgr.isModifying()) { 
			Pair<SnapMode, IIsectFilter> manipFilter 
						= d_handleMgr.getSelectedHandle().getPickFilter();
			// A handle without its own pick filter snaps to anything.
			if (manipFilter == null) manipFilter = new Pair<>(SnapMode.ANY, null);
			return manipFilter;
		}
		return super.getSnapInfo(tool);
	}

	public void mousePressed(CursorTool tool, MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) { // LEFT-CLICK
			// A press only starts a manipulation when none is running; begin needs both a hit and
			// a handle that the manager now holds as selected.
			if (!d_handleMgr.isModifying() && d_handleMgr.canModify()) {
				IsectInfo snap = d_handleMgr.findHighlightHandle(tool, d_picker, d_pickTol);
				if (snap != null && d_handleMgr.getSelectedHandle() != null) { // found handle
					d_handleMgr.begin(snap.isectPoint);
					tool.repaintSurface();
				}
			}
			
		} else if (e.getButton() == MouseEvent.BUTTON3) { 
			endManip(tool, false); // end while no actual changes made will cancel
		}
	}

	public void mouseReleased(CursorTool tool, MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1 && d_handleMgr.isModifying()) { // LEFT-CLICK
			// A click without movement leaves the manipulation running, so the handle keeps
			// following mouseMoved until a later left release after a change commits it.
			if (d_handleMgr.isModified()) endManip(tool, true);
		}
	}
	
	public void mouseMoved(CursorTool tool, MouseEvent e) {
		modify(tool, e);
	}
	
	public void mouseDragged(CursorTool tool, MouseEvent e) {
		modify(tool, e);
	}

	public ISnapConstraint getSnapConstraint(CursorTool tool) {
		if (d_handleMgr.isModifying()) {
			ISnapConstraint constraint = d_handleMgr.getManipConstraint();
			// In an orthographic view a constraint plane seen edge-on (its normal perpendicular to
			// the view vector, within 1e-09) is cut with the camera-facing plane through the start
			// point; if they do not meet, the original constraint is kept.
			if (constraint instanceof PlanarConstraint
					&& tool.getView().getCamera() instanceof OrthoCamera) {
				Vector3d viewVec = Util3D.normalize(tool.getView().getCamera().getViewVector());
				if (Util3D.testPerpendicular(viewVec, 
						((PlanarConstraint) constraint).plane.getNormal(), 1e-09)) {
					PlanarConstraint constraint2 = 
							new PlanarConstraint(new Plane3d(viewVec, d_handleMgr.getManipBegin()));
					try { constraint = ConstraintUtil.intersect(constraint, constraint2); }
					catch (ConstraintUtil.NoIntersectionException e) { TeciLogging.logFlowControlException(e); }
				}
			}
			// With no constraint, an orthographic camera, and a handle whose filter does not
			// demand filtering, the drag is held to the camera-facing plane through the start
			// point.
			if (constraint == null && tool.getView().getCamera() instanceof OrthoCamera
					&& (d_handleMgr.getSelectedHandle().getPickFilter() == null 
					|| !d_handleMgr.getSelectedHandle().getPickFilter().v1.requiresFilter)) {
				Vector3d viewVec = Util3D.normalize(tool.getView().getCamera().getViewVector());
				constraint = new PlanarConstraint(new Plane3d(viewVec, d_handleMgr.getManipBegin()));
			}
			return constraint;
		}
		return null;
	}

	public ISnapConstraint getDefaultConstraint(CursorTool tool) {
		if (d_handleMgr.isModifying()) {
			return tool.suggestPlanarContraint(d_handleMgr.getManipBegin());
		}
		return null;
	}
	
	protected void modify(CursorTool tool, MouseEvent e) {
		if (d_handleMgr.isModifying()) {
			try {
				// manipding an existing handle
				SnapInfo si = tool.getP1();
				IsectInfo finalSnap = si.getFinalSnap();
				// With no snap the handle stays where it is; the ManipException is logged as flow
				// control, and the surface is still repainted.
				if (finalSnap == null) throw new ManipException();
				
				Point3d newLoc = finalSnap.isectPoint;
				
				// build the end result
				d_handleMgr.manip(finalSnap, newLoc);
				updateManip(tool);
			} catch (ManipException exc) {
				TeciLogging.logFlowControlException(exc);
			} catch (Throwable t) {
				// Other failures are printed and swallowed so mouse handling continues.
				t.printStackTrace();
			}
			tool.repaintSurface();
		} else {
			// subclass can do whatever they want for hovering
			// this just keeps track of what handle we're near
			d_handleMgr.findHighlightHandle(tool, d_picker, d_pickTol);
		}
	}
	
	public void valueEditorChanged(ValueEditor editor, boolean commit)
	{
		Point3d begin = d_handleMgr.getManipBegin();
		Unit lu = d_controller.getLengthUnits()[0];
		IOffset offset = ValueEditorUtil.getOffset(editor);
		Point3d newLoc = null;
		if (offset instanceof IOffset.Distance) {
			Point3d curr = d_handleMgr.getManipLast();
			if (begin == null || curr == null) {
				LOGGER.warning("Handle manipulation had null values for mouse movement");
			} else {
				// A typed distance keeps the direction from the start to the last mouse point.
				// Example: begin (0,0,0), last (3,4,0), typed 10 gives direction (0.6,0.8,0) and
				// newLoc (6,8,0). If begin equals last, the zero vector stays unnormalized and
				// newLoc equals begin.
				Vector3d dir = Util3D.vector(begin, curr);
				if (dir.lengthSquared() > 0) dir.normalize();
				IOffset.Distance dist = (IOffset.Distance) offset;
				dir.scale(dist.dist.getValue(lu));
				newLoc = Util3D.add(begin, dir);
			}
		} else if (offset instanceof IOffset.DirOffset) {
			IOffset.DirOffset doff = (IOffset.DirOffset) offset;
			// A relative offset is added to the start point, while an absolute one is the new
			// location itself.
			if (doff.relative) {
				newLoc = Util3D.add(begin, doff.offset.getPoint3dValue(lu));
			} else {
				newLoc = doff.offset.getPoint3dValue(lu);
			}
		}
		if (newLoc == null) return;
		IsectInfo isect = null;
		if (d_handleMgr.getManipConstraint() != null) {
			// The typed point is passed through the manager's constraint and the first result is
			// used; with no result the input is ignored.
			Collection<IsectInfo> ii = d_handleMgr.getManipConstraint().snapPoint(() -> {}, newLoc);
			if (ii.isEmpty()) return; // no sol...
			isect = ii.iterator().next();
			newLoc = isect.isectPoint;
		}
		// A point within 1e-09 of the start changes nothing, so the method returns without moving
		// or committing.
		if (theUtil.eq0(begin.distance(newLoc), 1e-09)) return; // idempotent
		try {
			d_handleMgr.manip(isect, newLoc);
		} catch (ManipException e) {
			TeciLogging.logFlowControlException(e);
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
		// Commit runs through the tool stored by activate.
		if (commit) endManip(t_tool, true);
		editor.getAttachedComponent().repaint();
	}
	
	public boolean cancel(CursorTool tool) {
		return endManip(tool, false);
	}
	private boolean endManip(CursorTool tool, boolean commit) {
		boolean modified = false;
		if (d_handleMgr.isModifying()) {
			d_handleMgr.end(commit);
			// Clearing the selection means the next press must pick a handle again.
			d_handleMgr.setSelectedHandle(null);  // requires a new click to manipulate
			ValueEditor editor = getValueEditor(tool);
			editor.clear();
			editor.getAttachedComponent().repaint();
			modified = true;
		}
		// The tool is reset even when no manipulation was running.
		if (t_tool != null) t_tool.reset();
		return modified;
	}
	
	public HandleMgr getHandleMgr() {
		return d_handleMgr;
	}
	
	public boolean isManipulating() {
		return d_handleMgr.isModifying();
	}
	
	@Override
	public String getStatusMessage(CursorTool tool)
	{ 
		if (d_handleMgr.isModifying()) {
			return getManipMsg(tool);
		}
		// When idle, the status shows the reference snap if no constraint applies, and otherwise
		// the constrained final snap location.
		Point3d p = tool.getP1().constrained.isEmpty() 
				? tool.getP1().referenceSnap : tool.getP1().getFinalSnapLocation();
		return tool.toString(p);
	}
	protected String getManipMsg(CursorTool tool)
	{
		return getValueEditor(tool).getStatusMessage();
	}
	
	/**
	 * Updates the value editor offsets shown for the current manipulation.
	 */
	protected void updateManip(CursorTool tool)
	{
		ValueEditor ve = getValueEditor(tool);
		Point3d begin = d_handleMgr.getManipBegin();
		Point3d end = d_handleMgr.getManipLast();
		
		Unit lu = tool.getModelView().getLengthUnits()[0];
		
		// use all the same callback so that doesn't do anything because of listener hooks
		ValueEditorUtil.setOffset(ve,
				new IOffset.Distance(new UnitDouble(begin.distance(end), lu)), false);
		ValueEditorUtil.setOffset(ve, 
				new IOffset.DirOffset(new UnitPoint3D(end, lu), false), false);
		Point3d rel = Util3D.sub(end, begin);
		ValueEditorUtil.setOffset(ve,
				new IOffset.DirOffset(new UnitPoint3D(rel, lu), true), false);
	}
}
