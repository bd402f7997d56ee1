package melvotra.scene3d.tools.transform;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JFormattedTextField;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.gui.GuiTestUtil;
import melvotra.gui.guiFormattedFld;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeLib;
import melvotra.scene3d.navtools.ToolHarness;
import melvotra.scene3d.tools.AdvancedTool;

/** Translate, rotate and mirror tools driven by clicks (or typed values) on a top view. */
class TransformToolsTest {

	private static void assertAt(double x, double y, Point3d p) {
		assertTrue(p.epsilonEquals(new Point3d(x, y, 0), 1e-9), p.toString());
	}

	/** Type the text into the value editor's field shown over the view, and press Enter. */
	private static void type(ToolHarness h, String text) throws Exception {
		GuiTestUtil.onEdt(() -> {
			JFormattedTextField fld = GuiTestUtil.find(h.frame.getLayeredPane(), guiFormattedFld.class);
			fld.setText(text);
			fld.commitEdit();
			fld.postActionEvent();
		});
	}

	private static <T extends AdvancedTool> T attach(ToolHarness h, T tool) throws Exception {
		GuiTestUtil.onEdt(() -> tool.attach(h.panel));
		return tool;
	}

	@Test
	void translateByClicksOrTypedOffset() throws Exception {
		ToolHarness h = new ToolHarness(new LineSeg(new Point3d(0, 1, 0), new Point3d(3, 1, 0)));
		TranslateTool tool = attach(h, new TranslateTool(h, h, h.toolScene, h.dispProps, h));
		h.click(tool, 1, 1.3); // snaps onto the edge at (1, 1)
		h.move(tool, 3, 2);
		assertEquals(0, h.commits);
		Native.manager.flush();
		assertEquals(1, NativeLib.countSceneObjects(h.toolScene.getKey()), "the move is shown");
		h.click(tool, 4, 3);
		assertEquals(1, h.commits);
		assertAt(3, 3, h.where());
		Native.manager.flush();
		assertEquals(0, NativeLib.countSceneObjects(h.toolScene.getKey()), "done: the feedback goes");

		h.click(tool, 4, 3); // base point; the editor now asks for the offset
		type(h, "-1, 2, 0");
		assertEquals(2, h.commits);
		assertAt(2, 5, h.where());
	}

	@Test
	void rotateByCentreStartAndEnd() throws Exception {
		ToolHarness h = new ToolHarness(new Point(new Point3d(2, 0, 0)));
		RotateTool tool = attach(h, new RotateTool(h, h, h.toolScene, h.dispProps, h));
		h.click(tool, 0, 0);
		h.click(tool, 5, 0);
		h.move(tool, 3, 3);
		assertEquals(Math.PI / 4, tool.getRotation().angle, 1e-9);
		Native.manager.flush(); // the arc and lines shown
		h.click(tool, 0, 4);
		assertEquals(1, h.commits);
		assertAt(0, 2, h.where());

		h.click(tool, 0, 0);
		h.click(tool, 1, 0);
		type(h, "-90");
		assertEquals(2, h.commits);
		assertAt(2, 0, h.where());
	}

	@Test
	void mirrorInPlaneThroughTwoPoints() throws Exception {
		ToolHarness h = new ToolHarness(new Point(new Point3d(2, 1, 0)));
		MirrorTool tool = attach(h, new MirrorTool(h, h, h.toolScene, h.dispProps, h));
		h.click(tool, 0, 0);
		h.click(tool, 0, 0); // the same point again defines no plane
		assertEquals(0, h.commits);
		h.click(tool, 0, 3);
		assertEquals(1, h.commits);
		assertAt(-2, 1, h.where());
	}
}
