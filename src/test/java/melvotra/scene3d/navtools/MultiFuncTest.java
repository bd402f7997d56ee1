package melvotra.scene3d.navtools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.Point;
import melvotra.scene3d.tools.MouseHistory;

/** Selection and removal under one cursor tool, key-modified click functions, click history. */
class MultiFuncTest {

	private static KeyEvent key(ToolHarness h, int id, int code, int mods) {
		return new KeyEvent(h.panel, id, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED);
	}

	@Test
	void clickSelectsCtrlClickRemoves() {
		ToolHarness h = new ToolHarness(new Point(new Point3d(1, 1, 0)));
		List<Object> selected = new ArrayList<>(), removed = new ArrayList<>(), pressed = new ArrayList<>();
		MultiFunc multi = new MultiFunc(null, new RemoveFunc(h.picker, 8, removed::add),
				new SelectionFunc(h.picker, 8, (obj, add) -> selected.add(obj)) {
					@Override public void mousePressed(CursorTool tool, MouseEvent e) { pressed.add(e); }
				}, null, null);
		CursorTool tool = new CursorTool(h, multi);
		tool.attach(h.panel);
		h.click(tool, 1.3, 1);
		h.click(tool, 8, 8);
		assertEquals(2, selected.size());
		assertNotNull(selected.get(0), "the geometry clicked");
		assertNull(selected.get(1), "nothing: clears the selection");
		assertEquals(2, pressed.size(), "with no manipulation the selection has the presses too");

		tool.keyPressed(key(h, KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK));
		h.click(tool, 1, 1.2);
		tool.keyReleased(key(h, KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0));
		assertEquals(List.of(selected.get(0)), removed);
		assertEquals(2, selected.size(), "removing does not select");
		h.click(tool, 1, 1);
		assertEquals(3, selected.size(), "back to selecting");
	}

	@Test
	void compositeRunsTheClickFunctionOfTheModifiers() {
		ToolHarness h = new ToolHarness(new Point(new Point3d(1, 1, 0)));
		List<Object> plain = new ArrayList<>(), shifted = new ArrayList<>();
		CompositeFunc<CursorTool> comp = new CompositeFunc<>();
		comp.setEventTool(CompositeFunc.NULL_EVENT_CLICK, new SelectionFunc(h.picker, 8, (obj, add) -> plain.add(obj)));
		comp.setEventTool(CompositeFunc.SHIFT_EVENT_CLICK, new SelectionFunc(h.picker, 8, (obj, add) -> shifted.add(obj)));
		CursorTool tool = new CursorTool(h, comp);
		tool.attach(h.panel);
		h.click(tool, 1, 1);
		h.move(tool, 1, 1);
		tool.mousePressed(h.event(MouseEvent.MOUSE_PRESSED, 1, 1, MouseEvent.BUTTON1, InputEvent.SHIFT_DOWN_MASK));
		tool.mouseReleased(h.event(MouseEvent.MOUSE_RELEASED, 1, 1, MouseEvent.BUTTON1, InputEvent.SHIFT_DOWN_MASK));
		assertEquals(1, plain.size());
		assertEquals(1, shifted.size());

		// a drag is no click
		tool.mousePressed(h.event(MouseEvent.MOUSE_PRESSED, 1, 1, MouseEvent.BUTTON1, 0));
		tool.mouseDragged(h.event(MouseEvent.MOUSE_DRAGGED, 5, 1, 0, InputEvent.BUTTON1_DOWN_MASK));
		tool.mouseReleased(h.event(MouseEvent.MOUSE_RELEASED, 5, 1, MouseEvent.BUTTON1, 0));
		assertEquals(1, plain.size());
	}

	@Test
	void historyKeepsCommittedPointsWithUndoRedo() {
		MouseHistory hist = new MouseHistory();
		List<Point3d> heard = new ArrayList<>();
		hist.addListener(new MouseHistory.IListener() {
			@Override public void pointAdded(MouseHistory sender, MouseHistory.Point p) { heard.add(p.p); }
			@Override public void mouseLost(MouseHistory sender) { }
		});
		Point3d a = new Point3d(1, 0, 0), b = new Point3d(2, 0, 0);
		hist.addPoint(SnapInfo.of(a, new Point2d()), true);
		hist.addPoint(SnapInfo.of(b, new Point2d()), false);
		assertEquals(b, hist.getTemporaryPoint());
		hist.addPoint(SnapInfo.of(a, new Point2d()), true); // same as the last committed point: ignored
		assertEquals(List.of(a), hist.getCommittedPoints());
		hist.undo();
		assertNull(hist.getLastCommitted());
		assertTrue(hist.isRedoAvailable());
		hist.redo();
		assertEquals(a, hist.getLastCommitted());
		assertEquals(List.of(a, b, a, a), heard);
	}
}
