package melvotra.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Global;
import melvotra.util.Pair;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;

/**
 * A tool driven by the mouse over a 3D view. It listens to the mouse and keys of the component it is
 * attached to, keeps track of the buttons and keys held and of drags, and snaps the cursor
 * ({@link #getP1()}): to the geometry under it (by the snap info of its function), then onto the snap
 * constraint. What the events do is up to its {@link IToolFunction} (or to subclasses).
 */
public class CursorTool implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	/** Preference: compute snaps in the background. */
	public static final TypedProp<Boolean> PREF_ENABLE_ASYNC_SNAP = TypedProps.newProp("tools.asyncSnap", false);

	/** Snapping distance, in pixels. */
	public static final double SNAP_TOL = 8.0;

	/** Thrown when a point can't satisfy the tool's constraint. */
	public static class ConstraintException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private final IToolController d_controller;
	private final IToolFunction<CursorTool> d_function;
	private Component d_component;
	private final Set<Integer> d_pressedButtons = new LinkedHashSet<>();
	private final Set<Integer> d_keys = new LinkedHashSet<>();
	private Point d_mouseLoc = new Point();
	private Point d_pressLoc;
	private double d_maxDrag;
	private SnapInfo d_p1;
	private Cursor d_cursor;
	private boolean d_cancelOnRightClick = true;

	public CursorTool(IToolController controller, IToolFunction<CursorTool> function) {
		d_controller = controller;
		d_function = function;
	}

	public IToolController getModelView() {
		return d_controller;
	}

	public View getView() {
		return d_controller.getView();
	}

	public IToolFunction<CursorTool> getFunction() {
		return d_function;
	}

	/** Listen to the mouse and keys of the component, and activate the tool on it. */
	public void attach(Component c) {
		d_component = c;
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
		c.addMouseWheelListener(this);
		c.addKeyListener(this);
		activate();
	}

	public Component getAttachedComponent() {
		return d_component;
	}

	public void activate() {
		if (d_function != null)
			d_function.activate(this);
	}

	public void deactivate() {
		if (d_function != null)
			d_function.deactivate(this);
	}

	/** Abandon what the tool is doing. */
	public void cancel() {
		if (d_function != null)
			d_function.cancel(this);
		reset();
	}

	/** Forget the current gesture. */
	public void reset() {
		d_pressLoc = null;
		d_maxDrag = 0;
	}

	//--STATE

	public SnapInfo getP1() {
		if (d_p1 == null)
			updateMouseProps();
		return d_p1;
	}

	public Set<Integer> getPressedButtons() {
		return Collections.unmodifiableSet(d_pressedButtons);
	}

	public boolean isDragging() {
		return !d_pressedButtons.isEmpty();
	}

	public boolean isDragging(int button) {
		return d_pressedButtons.contains(button);
	}

	/** @return true if the mouse is now further than tol pixels from where the button went down */
	public boolean aboveTolerance(int tol) {
		return d_pressLoc != null && d_mouseLoc.distance(d_pressLoc) > tol;
	}

	/** @return true if during the last press the mouse went further than tol pixels from where it went down */
	public boolean dragAboveTolerance(int tol) {
		return d_maxDrag > tol;
	}

	public boolean isKeyPressed(int keyCode) {
		return d_keys.contains(keyCode);
	}

	public void setCancelOnRightClick(boolean cancel) {
		d_cancelOnRightClick = cancel;
	}

	public boolean enableZoomAboutPoint() {
		return d_function == null || d_function.enableZoomAboutPoint(this);
	}

	//--DISPLAY

	public void setToolCursor(Cursor cursor) {
		d_cursor = cursor;
	}

	public void showToolCursor() {
		if (d_component != null)
			d_component.setCursor(d_cursor);
	}

	/** The tool's drawing changed: subclasses that draw send it to the scene again. */
	public void markNativeDirty() {
	}

	public void repaintSurface() {
		getView().getSurface().repaint();
	}

	/** @return the point formatted in the model's length unit */
	public String toString(Point3d p) {
		if (p == null)
			return "";
		Unit u = d_controller.getLengthUnits()[0];
		return String.format("(%s, %s, %s)", Global.format(p.x, u), Global.format(p.y, u), Global.format(p.z, u));
	}

	//--SNAPPING

	public Pair<SnapMode, IIsectFilter> getSnapInfo() {
		return d_function != null ? d_function.getSnapInfo(this) : new Pair<>(SnapMode.NONE, null);
	}

	public ISnapConstraint getSnapConstraint() {
		return d_function != null ? d_function.getSnapConstraint(this) : null;
	}

	/** Constraint when the tool has none: the function's default, else the working plane. */
	public ISnapConstraint getDefaultConstraint() {
		ISnapConstraint c = d_function != null ? d_function.getDefaultConstraint(this) : null;
		return c != null ? c : new PlanarConstraint(d_controller.getWorkingPlane());
	}

	/** @return the plane through p parallel to the working plane */
	public ISnapConstraint suggestPlanarContraint(Point3d p) {
		return new PlanarConstraint(new Plane3d(d_controller.getWorkingPlane().getNormal(), p));
	}

	/**
	 * @return p moved onto the constraint (p itself if there is none)
	 * @throws ConstraintException if p can't be moved onto it
	 */
	public static Collection<IsectInfo> constrain(CursorTool tool, ISnapConstraint constraint, Runnable validateProgress, Point3d p)
			throws ConstraintException {
		if (constraint == null)
			return Collections.singletonList(new IsectInfo(GeomType.VERTEX, null, p));
		Collection<IsectInfo> result = constraint.snapPoint(validateProgress, p);
		if (result.isEmpty())
			throw new ConstraintException();
		return result;
	}

	/** Snap the cursor at its current location again. */
	public void updateMouseProps() {
		d_p1 = computeSnap(getView().windowScreenToViewScreen(d_mouseLoc));
	}

	protected SnapInfo computeSnap(Point2d sc) {
		Runnable validate = () -> { };
		Camera cam = getView().getCamera();
		Camera.Ray ray = cam.getRay(sc);
		Pair<SnapMode, IIsectFilter> info = getSnapInfo();
		SnapMode mode = info.v1 != null ? info.v1 : SnapMode.ANY;
		Collection<IsectInfo> snaps = Collections.emptyList();
		GeomPicker picker = d_controller.getPicker();
		if (mode != SnapMode.NONE && picker != null) {
			IIsectFilter custom = info.v2;
			IIsectFilter filter = (src, type) -> mode.acceptGeomType(type) && (custom == null || custom.acceptGeomType(src, type));
			snaps = picker.pick(validate, GeomPicker.Mode.SNAP, sc, SNAP_TOL, filter, false, false);
		}
		ISnapConstraint c = getSnapConstraint();
		if (!snaps.isEmpty()) {
			Point3d ref = snaps.iterator().next().isectPoint;
			return new SnapInfo(sc, ref, snaps, c == null ? snaps : c.snapPoint(validate, snaps, null));
		}
		if (mode.requiresFilter)
			return new SnapInfo(sc, ray.origin(), snaps, Collections.emptyList());
		if (c == null)
			c = getDefaultConstraint();
		Pair<Point3d, Collection<IsectInfo>> hit = c.snapRay(validate, cam.getViewVector(), ray.origin(), ray.dir());
		return new SnapInfo(sc, hit.v1 != null ? hit.v1 : ray.origin(), snaps, hit.v2);
	}

	//--EVENTS

	private void track(MouseEvent e) {
		d_mouseLoc = e.getPoint();
		if (d_pressLoc != null)
			d_maxDrag = Math.max(d_maxDrag, d_mouseLoc.distance(d_pressLoc));
		updateMouseProps();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		d_pressedButtons.add(e.getButton());
		d_pressLoc = e.getPoint();
		d_maxDrag = 0;
		track(e);
		if (e.getButton() == MouseEvent.BUTTON3 && d_cancelOnRightClick) {
			cancel();
			return;
		}
		if (d_function != null)
			d_function.mousePressed(this, e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		track(e);
		if (d_function != null)
			d_function.mouseReleased(this, e);
		d_pressedButtons.remove(e.getButton());
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		track(e);
		if (d_function != null)
			d_function.mouseDragged(this, e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		track(e);
		if (d_function != null)
			d_function.mouseMoved(this, e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (d_function != null)
			d_function.mouseEntered(this, e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (d_function != null)
			d_function.mouseExited(this, e);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (d_function != null)
			d_function.mouseWheelMoved(this, e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		d_keys.add(e.getKeyCode());
		if (d_function != null)
			d_function.keyPressed(this, e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		d_keys.remove(e.getKeyCode());
		if (d_function != null)
			d_function.keyReleased(this, e);
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
}
