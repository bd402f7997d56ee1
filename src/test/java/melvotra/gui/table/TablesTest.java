package melvotra.gui.table;

import static melvotra.gui.GuiTestUtil.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;

class TablesTest
{
	static class Row { String name; Double val; Row(String n, Double v) { name = n; val = v; } }

	private static ObjectTableModel<Row> newModel(int maxRows) {
		List<TableColProp<Row>> cols = List.of(
			new TableColProp<Row>(String.class, r -> r.name, (r, v) -> r.name = v),
			new TableColProp<Row>(Double.class, r -> r.val, (r, v) -> r.val = v));
		return new ObjectTableModel<>(() -> new Row("new", 0.0), cols, true, maxRows);
	}

	@Test
	void objectTableModelRowsAndMoves() {
		ObjectTableModel<Row> m = newModel(4);
		m.setRows(List.of(new Row("a", 1.0), new Row("b", 2.0), new Row("c", 3.0)));
		List<TableModelEvent> events = new ArrayList<>();
		m.addTableModelListener(events::add);

		m.insertRow(1, new Object[] {"x", 9.0});
		assertEquals("x", m.getValueAt(1, 0));
		assertEquals(1, events.get(0).getFirstRow(), "inserted row is reported where it went");

		m.moveRows(new int[] {2, 3}, -1, 1); // b, c up
		assertEquals(List.of("a", "b", "c", "x"), m.getRows().stream().map(r -> r.name).toList());

		m.setValueAt(5.0, 5, 1); // past the end and past maxRows: ignored
		assertEquals(4, m.getRowCount());
		m.removeRow(0);
		m.setValueAt(7.0, 3, 1); // grows by one row made by the initializer
		assertEquals("new", m.getValueAt(3, 0));
		assertEquals(7.0, m.getValueAt(3, 1));
	}

	@Test
	void tableEditorInsertRemoveMoveRows() throws Exception {
		onEdt(() -> {
			guiTable t = guiTableUtil.fixedColumnTable(new String[] {"A"}, new Class<?>[] {String.class});
			guiTableEditor ed = new guiTableEditor(t, guiTableEditor.ALL2);
			assertFalse(t.getRemoveRowCommand().isEnabled());
			t.getInsertRowCommand().actionPerformed(null);
			t.getInsertRowCommand().actionPerformed(null); // inserted above the selected new row
			t.setValueAt("first", 0, 0);
			t.setValueAt("second", 1, 0);
			t.setRowSelectionInterval(1, 1);
			assertFalse(t.getMoveRowDownCommand().isEnabled());
			t.getMoveRowUpCommand().actionPerformed(null);
			assertEquals("second", t.getValueAt(0, 0));
			assertEquals(0, t.getSelectedRow(), "the selection follows the moved row");
			t.getRemoveRowCommand().actionPerformed(null);
			assertEquals(1, t.getRowCount());
			assertEquals("first", t.getValueAt(0, 0));
			t.getRemoveAllCommand().actionPerformed(null);
			assertEquals(0, t.getRowCount());
		});
	}

	@Test
	void copyAndPasteCellsWithUnits() throws Exception {
		onEdt(() -> {
			guiTable t = guiTableUtil.fixedColumnTable(new String[] {"X", "N"}, new Class<?>[] {UnitDouble.class, Double.class});
			t.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(SI.METER));
			t.setNullValuesAllowed(false);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				new StringSelection("1500 mm\t2\n3\t4.5\n"), null);
			t.getPasteCommand().actionPerformed(null);
			assertEquals(2, t.getRowCount(), "rows are added for the pasted lines");
			assertEquals(1.5, ((UnitDouble)t.getValueAt(0, 0)).get(SI.METER), 1e-9);
			assertEquals(SI.METER, ((UnitDouble)t.getValueAt(1, 0)).getUnit(), "a plain number takes the column's unit");
			assertEquals(4.5, t.getValueAt(1, 1));

			assertFalse(new DefaultTableClipboard().pasteObject(t, "abc", 0, 1), "text that is no number is refused");
			assertFalse(new DefaultTableClipboard().pasteObject(t, "2 s", 0, 0), "a value of another kind is refused");

			t.setRowSelectionInterval(1, 1);
			t.getCopyCommand().actionPerformed(null);
			String text = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			assertTrue(text.startsWith("3") && text.contains("m\t4.5"), text);
		});
	}
}
