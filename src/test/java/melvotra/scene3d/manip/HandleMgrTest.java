package melvotra.scene3d.manip;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GuiTestUtil;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.ManipFunc;
import melvotra.scene3d.navtools.ToolHarness;
import melvotra.scene3d.picking.ConstraintUtil;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.ConstantUnitSrc;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.TeciProps;

/** The handles of the selected geometry show, and dragging one edits it under the view's constraint. */
class HandleMgrTest {

	static class Src implements IMutableGeomSrc {
		IGeomNode geom;
		Src(IGeomNode geom) { this.geom = geom; }
		@Override public IGeomNode getGeom() { return geom; }
		@Override public void setGeom(IGeomNode geom) { this.geom = geom; }
		@Override public DisplayGeom getDisplayGeom(IDisplayProps props) { return new DisplayGeom(geom, null); }
		@Override public Object clone() { return new Src(geom); }
	}

	static class Displays<T> implements IDisplayMgr<T> {
		final List<T> shown = new ArrayList<>();
		@Override public void addDisplays(Collection<? extends T> objs) { shown.addAll(objs); }
		@Override public void removeDisplays(Collection<? extends T> objs) { shown.removeAll(objs); }
		@Override public void updateDisplays(Collection<? extends T> objs) { }
		@Override public void addToScene(Collection<? extends T> objs) { addDisplays(objs); }
		@Override public void removeFromScene(Collection<? extends T> objs) { removeDisplays(objs); }
	}

	@Test
	void dragHandleEditsSelectedGeometry() throws Exception {
		ToolHarness h = new ToolHarness(new Point(new Point3d(-10, -10, 0)));
		Src src = new Src(GeomNodeUtil.newNode(new Point(new Point3d(1, 1, 0))));
		Displays<Object> disp = new Displays<>();
		Displays<HandleGroup> handleDisp = new Displays<>();
		Events events = new Events();
		HandleMgr mgr = new HandleMgr(events, new TeciProps(), disp, handleDisp, new HandleMgr.IAppHook() {
			@Override public void addSearch(IDisplayableGeomSrc search) { h.picker.addSearch(search); }
			@Override public void removeSearch(IDisplayableGeomSrc search) { h.picker.removeSearch(search); }
			@Override public boolean isResetEvent(Events e) { return false; }
			@Override public <T> boolean isSelectionEvent(IEventRecord<T> pevents) { return false; }
			@Override public void updateVisibilityIfNeeded(Events e, IDisplayMgr<HandleGroup> handleDispMgr) { }
			@SuppressWarnings("unchecked")
			@Override public <T> Set<T> getSelected(Class<T> type) { return (Set<T>) Set.of(src); }
		});
		mgr.addListener(evt -> {
			if (evt.getType() == HandleEvent.Type.MOD_ENDED && evt.isCommitted())
				src.setGeom(evt.getNewNode());
		});
		events.added(src);
		assertEquals(1, mgr.getCurrentHandles().size());
		assertEquals(1, handleDisp.shown.size());

		CursorTool tool = new CursorTool(h, new ManipFunc(h, mgr, h.picker, 8, new ConstantUnitSrc(SI.METER)));
		GuiTestUtil.onEdt(() -> { // as Swing delivers the mouse events
			tool.attach(h.panel);
			h.move(tool, 1.2, 1.1);
			assertNotNull(mgr.getSelectedHandle(), "the handle near the cursor is highlighted");
			assertTrue(handleDisp.shown.get(0).isSelected(0));
			tool.mousePressed(h.event(MouseEvent.MOUSE_PRESSED, 1.2, 1.1, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK));
			assertTrue(mgr.isModifying());
			assertEquals(new Point3d(1, 1, 0), mgr.getManipBegin());
			tool.mouseDragged(h.event(MouseEvent.MOUSE_DRAGGED, 3, 2, 0, InputEvent.BUTTON1_DOWN_MASK));
			assertTrue(disp.shown.get(0) != src, "the edited copy is shown instead");
			tool.mouseReleased(h.event(MouseEvent.MOUSE_RELEASED, 3, 2, MouseEvent.BUTTON1, 0));
			assertFalse(mgr.isModifying());
			assertTrue(src.getGeom().getBoundingBox(new AABox()).getMin().epsilonEquals(new Point3d(3, 2, 0), 1e-9));
			assertEquals(List.of(src), disp.shown);
		});
	}

	@Test
	void constraintsCombine() throws Exception {
		ISnapConstraint ground = new PlanarConstraint(new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, 2)));
		ISnapConstraint wall = new PlanarConstraint(new Plane3d(new Vector3d(1, 0, 0), new Point3d(3, 0, 0)));
		LineConstraint edge = (LineConstraint) ConstraintUtil.intersect(ground, wall);
		assertEquals(0, edge.project(new Point3d(9, 5, 9)).distance(new Point3d(3, 5, 2)), 1e-9);
		assertTrue(ConstraintUtil.conflict(ground, wall), "a wall is seen edge-on from above");
		assertFalse(ConstraintUtil.conflict(ground, edge));
		assertThrows(ConstraintUtil.NoIntersectionException.class, () -> ConstraintUtil.intersect(ground, ground));
	}
}
