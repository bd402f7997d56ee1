package melvotra.gui;

import static melvotra.gui.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import melvotra.gui.dialogs.ShowObjectsDialog;
import melvotra.gui.framework.TestDomain;
import melvotra.gui.framework.TestDomain.Material;
import melvotra.gui.framework.TestDomain.Model;
import melvotra.gui.framework.TestDomain.Obj;

/** Drag and drop in a tree through its model; object lists with context menu, refreshed on events. */
class DnDTreeAndObjsListTest {
	/** Folders (nodes that allow children) take any dragged nodes but their own ancestors. */
	static class FolderModel extends DefaultTreeModel implements IDnDTreeModel {
		private static final long serialVersionUID = 1L;
		private boolean d_dragging;

		FolderModel(DefaultMutableTreeNode root) { super(root, true); }
		@Override public boolean isDragging() { return d_dragging; }
		@Override public void setDragging(boolean dragging) { d_dragging = dragging; }
		@Override public boolean isLeafDroppable(Object node) { return false; }
		@Override public boolean canDrop(IDragPacket packet, Object target) {
			return target instanceof DefaultMutableTreeNode t && t.getAllowsChildren()
					&& packet.getSelectedPaths().stream().noneMatch(p -> ((DefaultMutableTreeNode)p.getLastPathComponent()).isNodeDescendant(t));
		}
		@Override public void drop(IDragPacket packet, Object target, int index) {
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode)target;
			for(TreePath p : packet.getSelectedPaths()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)p.getLastPathComponent();
				if(node.getParent() == parent && parent.getIndex(node) < index) index--;
				removeNodeFromParent(node);
				insertNodeInto(node, parent, index++);
			}
		}
	}

	static DefaultMutableTreeNode folder(String name, String... leaves) {
		DefaultMutableTreeNode f = new DefaultMutableTreeNode(name, true);
		for(String l : leaves) f.add(new DefaultMutableTreeNode(l, false));
		return f;
	}

	@Test
	void dragNodeIntoFolder() throws Exception {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("model", true);
		DefaultMutableTreeNode walls = folder("walls", "w1", "w2"), doors = folder("doors", "d1");
		root.add(walls);
		root.add(doors);
		FolderModel model = new FolderModel(root);
		AbstractDnDTree[] tree = {null};
		JFrame frame = new JFrame("DnD");
		onEdt(() -> {
			tree[0] = new AbstractDnDTree(model) {
				private static final long serialVersionUID = 1L;
			};
			for(int r = 0; r < tree[0].getRowCount(); r++) tree[0].expandRow(r);
			frame.add(tree[0]);
			frame.setBounds(100, 100, 300, 300);
			frame.setVisible(true);
		});
		Thread.sleep(500);
		Point[] from = {null}, to = {null}, top = {null};
		onEdt(() -> {
			Point origin = tree[0].getLocationOnScreen();
			Rectangle w1 = tree[0].getRowBounds(2), d = tree[0].getRowBounds(4), r = tree[0].getRowBounds(0); // rows: model, walls, w1, w2, doors, d1
			from[0] = new Point(origin.x + w1.x + w1.width / 2, origin.y + w1.y + w1.height / 2);
			to[0] = new Point(origin.x + d.x + d.width / 2, origin.y + d.y + d.height / 2); // middle of "doors": inside
			top[0] = new Point(origin.x + r.x + r.width / 2, origin.y + r.y + r.height / 2);
		});
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		try {
			robot.mouseMove(from[0].x, from[0].y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK); // select w1
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			for(int i = 1; i <= 10; i++) robot.mouseMove(from[0].x + (top[0].x - from[0].x) * i / 10, from[0].y + (top[0].y - from[0].y) * i / 10);
			robot.delay(300); // over the root
			for(int i = 1; i <= 20; i++) robot.mouseMove(top[0].x + (to[0].x - top[0].x) * i / 20, top[0].y + (to[0].y - top[0].y) * i / 20);
			robot.delay(300);
			robot.mouseMove(to[0].x + 1, to[0].y);
			robot.delay(300);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(500);
			robot.waitForIdle();
		}
		finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(List.of(), errors, "no failure on the way, over the root either");

		assertEquals("[w2]", Collections.list(walls.children()).toString());
		assertEquals("[d1, w1]", Collections.list(doors.children()).toString());
		onEdt(() -> {
			assertFalse(model.isDragging());
			assertEquals("[model, doors, w1]", tree[0].getSelectionPath().toString(), "the moved node stays selected");
			frame.dispose();
		});
	}

	@Test
	void objectListFollowsEventsAndSelection() throws Exception {
		Model md = new Model();
		Material b = md.root.add(new Material("b")), a = md.root.add(new Material("a")), c = md.root.add(new Material("c"));
		@SuppressWarnings("unchecked")
		AObjsList<Obj>[] list = new AObjsList[1];
		@SuppressWarnings("unchecked")
		ShowObjectsDialog<Obj>[] dlg = new ShowObjectsDialog[1];
		onEdt(() -> {
			list[0] = TestDomain.newObjsList(md, true, List.of(b, a, c));
			dlg[0] = new ShowObjectsDialog<>(null, "Objects", list[0]);
			dlg[0].doModeless();
			assertEquals(List.of(a, b, c), items(list[0]), "sorted");

			list[0].setSelectedIndex(1);
			assertEquals(List.of(b), md.selected, "the list's selection goes to the model");
			md.selected = List.of(c);
			md.getEvents().changed(md, "selection");
			assertEquals(List.of(c), list[0].getSelectedValuesList(), "and comes back from it");
			md.getEvents().removed(a);
			assertEquals(List.of(b, c), items(list[0]));

			// right click shows the context menu
			Rectangle cell = list[0].getCellBounds(0, 0);
			list[0].dispatchEvent(new MouseEvent(list[0], MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
					cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
		});
		onEdt(() -> {
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			List<String> shown = new ArrayList<>();
			for(MenuElement e : path)
				if(e instanceof JPopupMenu p && p.isShowing()) shown.add(((JMenuItem)p.getComponent(0)).getText());
			assertEquals(List.of("Delete [b]"), shown, "right click selected the clicked object");
			MenuSelectionManager.defaultManager().clearSelectedPath();

			button(dlg[0], "Select All").doClick();
			assertEquals(List.of(b, c), md.selected);
			assertTrue(list[0].isObserver());
			dlg[0].getButton(1).doClick();
			assertFalse(list[0].isObserver(), "closing the dialog stops the list observing");
		});
	}

	private static List<Object> items(AObjsList<?> list) {
		List<Object> objs = new ArrayList<>();
		for(int i = 0; i < list.getModel().getSize(); i++) objs.add(list.getModel().getElementAt(i));
		return objs;
	}
}
