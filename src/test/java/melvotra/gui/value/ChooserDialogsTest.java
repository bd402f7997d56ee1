package melvotra.gui.value;

import static melvotra.gui.GuiTestUtil.doModal;
import static melvotra.gui.GuiTestUtil.find;
import static melvotra.gui.GuiTestUtil.onEdt;
import static melvotra.gui.GuiTestUtil.whenShown;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import melvotra.gui.Mediator;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPlaceholderTextField;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.table.guiTable;

class ChooserDialogsTest
{
	private static final List<String> FRUIT = List.of("apple", "banana", "cherry");

	@Test
	void booleanListDlgFiltersChoosesAllAndReturnsSelection() throws Exception {
		BooleanListDlg<String>[] dlg = new BooleanListDlg[1];
		onEdt(() -> {
			dlg[0] = new BooleanListDlg<>(null, "Fruit", "Fruit", "Pick <b>fruit</b>", BooleanListDlg.OPT_REQUIRE_NONEMPTY,
				false, (s, brief) -> s, false);
			dlg[0].setAvailObjs(FRUIT);
			dlg[0].setObjectSelectionState(Set.of("cherry"));
			guiTable table = find(dlg[0].getDialogPane(), guiTable.class);
			guiPlaceholderTextField search = find(dlg[0].getDialogPane(), guiPlaceholderTextField.class);
			search.setText("an");
			assertEquals(1, table.getRowCount(), "only banana matches");
			// the check box in the header checks all shown rows
			((CheckboxTableCellRenderer)table.getColumnModel().getColumn(0).getHeaderRenderer()).doClick();
			search.setText("");
			assertEquals(3, table.getRowCount());
			assertEquals(Boolean.FALSE, table.getValueAt(0, 0));
		});
		assertEquals(1, doModal(dlg[0], d -> d.getButton(1).doClick()));
		assertEquals(Set.of("banana", "cherry"), dlg[0].getSelectedObjs(String.class));

		onEdt(() -> {
			BooleanListDlg<String> none = new BooleanListDlg<>(null, "Fruit", "Fruit", null,
				BooleanListDlg.OPT_REQUIRE_NONEMPTY, false, (s, brief) -> s, true);
			none.setAvailObjs(FRUIT);
			none.setObjectSelectionState(Set.of());
			assertFalse(none.validateData(false, false), "an empty choice is refused when one is required");
			none.dispose();
		});
	}

	@Test
	void setChooserChoosesSubsetInDialog() throws Exception {
		ObjSource<String> src = new ObjSource<>(String.class, (s, brief) -> s, s -> 0, FRUIT::stream, false);
		onEdt(() -> {
			SetChooser<String> chooser = new SetChooser<>(new Mediator(), "Fruit", "none", 0, src);
			whenShown(BooleanListDlg.class, d -> {
				JTable t = find(d.getDialogPane(), guiTable.class);
				t.setValueAt(true, 0, 0);
				t.setValueAt(true, 2, 0);
				d.getButton(1).doClick();
			});
			assertTrue(chooser.edit());
			assertEquals(Set.of("apple", "cherry"), chooser.getObjs());
			assertEquals(Set.of("banana"), chooser.getUnselectedObjs());
			whenShown(BooleanListDlg.class, d -> d.getButton(8).doClick());
			assertFalse(chooser.edit(), "cancel keeps the choice");
			assertEquals(Set.of("apple", "cherry"), chooser.getObjs());
		});
	}

	@Test
	void editValDlgAndMultiStateCell() throws Exception {
		EditValDlg<Integer>[] dlg = new EditValDlg[1];
		onEdt(() -> {
			dlg[0] = new EditValDlg<>(null, "Count", new DiscreteValEditor<>(Integer.class, i -> new melvotra.util.Pair<>("#" + i, null), 1, 2, 3));
			dlg[0].init(2);
		});
		assertEquals(1, doModal(dlg[0], d -> {
			find(d.getDialogPane(), javax.swing.JComboBox.class).setSelectedIndex(2);
			d.getButton(1).doClick();
		}));
		assertEquals(3, dlg[0].getCurve());

		onEdt(() -> {
			MultiStateBooleanTableCell cell = new MultiStateBooleanTableCell();
			JTable table = new JTable(1, 1);
			guiMultiStateCheckBox box = (guiMultiStateCheckBox)cell.getTableCellEditorComponent(table, null, false, 0, 0);
			assertEquals(2, box.getState(), "null shows as undetermined");
			assertNull(cell.getCellEditorValue());
			box.doClick();
			assertEquals(Boolean.TRUE, cell.getCellEditorValue(), "a click on an undetermined box checks it");
			box.doClick();
			assertEquals(Boolean.FALSE, cell.getCellEditorValue());
		});
	}
}
