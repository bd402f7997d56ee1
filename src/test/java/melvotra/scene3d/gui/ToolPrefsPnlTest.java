package melvotra.scene3d.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import melvotra.gui.GuiTestUtil;
import melvotra.scene3d.manip.HandleMgr;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.util.TeciProps;

/** Tool preferences are shown and stored. */
class ToolPrefsPnlTest {

	@Test
	void showsAndStoresToolPrefs() throws Exception {
		TeciProps prefs = new TeciProps();
		prefs.set(HandleMgr.PREF_MAX_HANDLES, 20);
		prefs.set(CursorTool.PREF_ENABLE_ASYNC_SNAP, true);
		GuiTestUtil.onEdt(() -> {
			ToolPrefsPnl pnl = new ToolPrefsPnl();
			pnl.load(prefs);
			assertEquals(20, pnl.maxHandles.getValue());
			assertTrue(pnl.asyncSnap.isSelected());

			pnl.maxHandles.setText(ToolPrefsPnl.MAX_ALIAS);
			pnl.maxHandles.commitEdit();
			pnl.asyncSnap.setSelected(false);
			assertTrue(pnl.validateData(false, false));
			pnl.save(prefs);
		});
		assertEquals(Integer.MAX_VALUE, prefs.get(HandleMgr.PREF_MAX_HANDLES), "'max' lifts the limit");
		assertFalse(prefs.get(CursorTool.PREF_ENABLE_ASYNC_SNAP));
	}
}
