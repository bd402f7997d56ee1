package melvotra.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvotra.util.IntVR;

/** The form parts the application's panels are built from: value fields, panels that track
 * changes and validity, grid bag rows, and the wait cursor. */
class FormsTest {
	@Test
	void valueFieldKeepsOnlyValidValuesInItsRange() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ValueField<Integer> fld = ValueFields.intFld(IntVR.between(1, 10, true, true));
			assertEquals(1, fld.getValue(), "starts at the range's value nearest 0");
			fld.setText("7");
			assertEquals(7, fld.getValue());
			fld.setText("11");
			assertEquals(7, fld.getValue(), "out of range: not committed");
			assertFalse(fld.validateData(false, true));
			assertEquals("7", fld.getText(), "reverted to the last valid value");

			fld.alias(10, "max");
			fld.setText("MAX");
			assertEquals(10, fld.getValue());
			fld.setValue(10);
			assertEquals("max", fld.getText());

			fld.setText("");
			assertFalse(fld.validateData(false, false));
			fld.setNullAllowed(true);
			assertTrue(fld.validateData(false, false));
		});
	}

	@Test
	void panelTracksChangesAndValidityOfItsFields() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			guiPanel pnl = new guiPanel();
			ValueField<Integer> fld = ValueFields.intFld(IntVR.above(0, true));
			JTextField text = new JTextField();
			guiPanel inner = new guiPanel();
			inner.add(text);
			pnl.add(fld);
			pnl.add(inner);
			List<Object> changed = new ArrayList<>();
			pnl.addObserver((o, arg) -> changed.add(arg));

			assertFalse(pnl.isModified());
			fld.setText("5");
			assertTrue(pnl.isModified());
			assertFalse(changed.isEmpty(), "the field's change reaches the panel's observers");
			text.setText("x");
			assertTrue(changed.contains(text.getDocument()), "nested panels pass changes on");
			pnl.setModified(false);
			assertFalse(pnl.isModified());

			fld.setText("-1");
			assertFalse(pnl.validateData(false, false));
			pnl.setValidateOptions(fld, guiUtil.VALIDATE_NEVER);
			assertTrue(pnl.validateData(false, false));
			pnl.setValidateOptions(fld, 0);
			fld.setVisible(false);
			assertTrue(pnl.validateData(false, false), "hidden fields are not checked");
		});
	}

	@Test
	void rowsGiveTheExtraWidthToTheField() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			guiPanel pnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(pnl);
			JTextField fld = new JTextField();
			guiCheckBox box = new guiCheckBox("Check");
			gb.addRow("Name:", fld);
			gb.addRow(box, 0);
			gb.finalizeRows();
			GridBagLayout layout = (GridBagLayout)pnl.getLayout();

			GridBagConstraints lbl = layout.getConstraints(pnl.getComponent(0));
			assertEquals(0.0, lbl.weightx);
			GridBagConstraints f = layout.getConstraints(fld);
			assertEquals(1, f.gridx);
			assertEquals(1.0, f.weightx);
			assertEquals(GridBagConstraints.HORIZONTAL, f.fill);
			assertEquals(GridBagConstraints.REMAINDER, f.gridwidth);
			GridBagConstraints b = layout.getConstraints(box);
			assertEquals(1, b.gridy);
			assertEquals(GridBagConstraints.NONE, b.fill, "buttons keep their size");
			assertEquals(4, pnl.getComponentCount(), "a filler keeps the rows at the top");
		});
	}

	@Test
	void waitCursorsNestAndBlockInput() throws Exception {
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			WaitCursorMgr mgr = guiUtil.getWaitMgr(frame.getContentPane());
			mgr.beginWaitCursor(true);
			new WaitCursorMgr(frame).beginWaitCursor();
			mgr.endWaitCursor();
			assertTrue(mgr.isInputBlocked(), "one wait still running");
			mgr.endWaitCursor();
			assertFalse(mgr.isInputBlocked());
			assertFalse(frame.getGlassPane().isVisible());
		});
		frame.dispose();
	}
}
