package melvotra.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/** The program's editable table: besides a {@link leanGuiTable} it offers commands to insert, remove and
 * move rows, to copy, cut and paste cells through the system clipboard (tab separated text, values with
 * their units) and to sort. The row commands work on models that are {@link ResizableTableModel}
 * and {@link IRowMoveable}.
 */
public class guiTable extends leanGuiTable
{
	private static final long serialVersionUID = 1L;

	private final guiTableClipboard d_clipboard = new DefaultTableClipboard();
	private final List<TableCommand> d_commands = new ArrayList<>();
	private boolean d_nullValuesAllowed = true;
	private PasteAction d_pasteAction = new PasteAction();
	private TableCommand d_insertRowCmd, d_removeRowCmd, d_removeAllCmd, d_rowUpCmd, d_rowDownCmd;
	private TableCommand d_copyCmd, d_pasteCmd, d_cutCmd, d_sortCmd;

	/**
	 * @param tm the model
	 * @param selectionMode one of the ListSelectionModel modes
	 */
	public guiTable(TableModel tm, int selectionMode) {
		super(tm, selectionMode);
		bindKey(KeyEvent.VK_C, "guiCopy", getCopyCommand());
		bindKey(KeyEvent.VK_X, "guiCut", getCutCommand());
		bindKey(KeyEvent.VK_V, "guiPaste", d_pasteAction);
		updateCommands();
	}

	private void bindKey(int key, String name, AbstractAction action) {
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), name);
		getActionMap().put(name, action);
	}

	public void setNullValuesAllowed(boolean allowed) {
		d_nullValuesAllowed = allowed;
	}

	/** @return whether cells may be left empty (null) */
	public boolean getNullValuesAllowed() {
		return d_nullValuesAllowed;
	}

	/** Replaces the action run by the paste command and the paste key. */
	public void setPasteAction(PasteAction action) {
		d_pasteAction = action;
		getActionMap().put("guiPaste", action);
	}

	/** Removes all rows. */
	public void clearRows() {
		stopEditing();
		final TableModel m = getModel();
		if(m instanceof DefaultTableModel dm) {
			dm.setRowCount(0);
		}
		else if(m instanceof ResizableTableModel rm) {
			for(int row = rm.getRowCount() - 1; row >= 0; row--) {
				rm.removeRow(row);
			}
		}
	}

	/** Sets each column's preferred width to fit its header and cells.
	 * @param maxWidth the largest total width; wider columns are narrowed in proportion
	 */
	public void autoSizeColumns(int maxWidth) {
		final int cols = getColumnCount();
		final int[] widths = new int[cols];
		int total = 0;
		for(int c = 0; c < cols; c++) {
			final TableColumn tc = getColumnModel().getColumn(c);
			TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer() : getTableHeader().getDefaultRenderer();
			int w = hr.getTableCellRendererComponent(this, tc.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
			for(int r = 0; r < getRowCount(); r++) {
				w = Math.max(w, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
			}
			widths[c] = w + getIntercellSpacing().width + 8;
			total += widths[c];
		}
		for(int c = 0; c < cols; c++) {
			getColumnModel().getColumn(c).setPreferredWidth(total > maxWidth ? widths[c] * maxWidth / total : widths[c]);
		}
	}

	/** Points the user at a cell whose value is not valid.
	 * @param showWarn show the message
	 * @param allowModify select the cell and start editing it
	 */
	public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg) {
		if(showWarn) {
			guiDialog.showInvalidEntryMessage(this, msg);
		}
		if(allowModify) {
			changeSelection(row, col, false, false);
			editCellAt(row, col);
			requestFocusInWindow();
		}
	}

	public TableCommand getInsertRowCommand() {
		if(d_insertRowCmd == null) {
			d_insertRowCmd = new TableCommand(this, Intl.intl("Insert Row"), Intl.intl("Inserts a row above the selected row."),
				t -> t.insertRow(), t -> t.getModel() instanceof ResizableTableModel m && m.getRowCount() < m.getMaxRows());
		}
		return d_insertRowCmd;
	}

	public TableCommand getRemoveRowCommand() {
		if(d_removeRowCmd == null) {
			d_removeRowCmd = new TableCommand(this, Intl.intl("Remove Row"), Intl.intl("Removes the selected rows."),
				t -> t.removeRows(t.getSelectedModelRows()), t -> t.isResizable() && t.getSelectedRowCount() > 0);
		}
		return d_removeRowCmd;
	}

	public TableCommand getRemoveAllCommand() {
		if(d_removeAllCmd == null) {
			d_removeAllCmd = new TableCommand(this, Intl.intl("Remove All"), Intl.intl("Removes all rows."),
				t -> t.clearRows(), t -> t.isResizable() && t.getRowCount() > 0);
		}
		return d_removeAllCmd;
	}

	public TableCommand getMoveRowUpCommand() {
		if(d_rowUpCmd == null) {
			d_rowUpCmd = new TableCommand(this, Intl.intl("Move Up"), Intl.intl("Moves the selected rows up."),
				t -> t.moveRows(-1), t -> t.canMoveRows() && t.getSelectedRows()[0] > 0);
		}
		return d_rowUpCmd;
	}

	public TableCommand getMoveRowDownCommand() {
		if(d_rowDownCmd == null) {
			d_rowDownCmd = new TableCommand(this, Intl.intl("Move Down"), Intl.intl("Moves the selected rows down."),
				t -> t.moveRows(1), t -> t.canMoveRows() && t.getSelectedRows()[t.getSelectedRowCount() - 1] < t.getRowCount() - 1);
		}
		return d_rowDownCmd;
	}

	public TableCommand getCopyCommand() {
		if(d_copyCmd == null) {
			d_copyCmd = new TableCommand(this, Intl.intl("Copy"), Intl.intl("Copies the selected cells to the clipboard."),
				t -> t.copy(), t -> t.getSelectedRowCount() > 0);
		}
		return d_copyCmd;
	}

	public TableCommand getPasteCommand() {
		if(d_pasteCmd == null) {
			d_pasteCmd = new TableCommand(this, Intl.intl("Paste"), Intl.intl("Pastes the clipboard into the table, from the selected cell on."),
				t -> t.d_pasteAction.tryPaste(t), t -> true);
		}
		return d_pasteCmd;
	}

	public TableCommand getCutCommand() {
		if(d_cutCmd == null) {
			d_cutCmd = new TableCommand(this, Intl.intl("Cut"), Intl.intl("Copies the selected cells to the clipboard and clears them."),
				t -> t.cut(), t -> t.getSelectedRowCount() > 0);
		}
		return d_cutCmd;
	}

	/** A check box command that turns sorting by column (click on a header) on and off. */
	public TableCommand getEnableSortCommand() {
		if(d_sortCmd == null) {
			d_sortCmd = new TableCommand(this, Intl.intl("Sort"), Intl.intl("Sorts the rows by the clicked column."),
				t -> t.setRowSorter(t.getRowSorter() == null ? new TableRowSorter<>(t.getModel()) : null), t -> true);
		}
		return d_sortCmd;
	}

	private boolean isResizable() {
		return getModel() instanceof ResizableTableModel || getModel() instanceof DefaultTableModel;
	}

	private boolean canMoveRows() {
		return getModel() instanceof IRowMoveable && getRowSorter() == null && getSelectedRowCount() > 0;
	}

	private int[] getSelectedModelRows() {
		return Arrays.stream(getSelectedRows()).map(this::convertRowIndexToModel).sorted().toArray();
	}

	private void stopEditing() {
		if(isEditing() && !getCellEditor().stopCellEditing()) {
			getCellEditor().cancelCellEditing();
		}
	}

	private void insertRow() {
		final ResizableTableModel m = (ResizableTableModel)getModel();
		final int row = getSelectedRow() >= 0 ? convertRowIndexToModel(getSelectedRow()) : m.getRowCount();
		m.insertRow(row, new Object[m.getColumnCount()]);
		final int view = convertRowIndexToView(row);
		setRowSelectionInterval(view, view);
	}

	private void removeRows(int[] modelRows) {
		for(int i = modelRows.length - 1; i >= 0; i--) {
			if(getModel() instanceof ResizableTableModel m) {
				m.removeRow(modelRows[i]);
			}
			else {
				((DefaultTableModel)getModel()).removeRow(modelRows[i]);
			}
		}
	}

	private void moveRows(int direction) {
		final int[] sel = getSelectedRows();
		((IRowMoveable)getModel()).moveRows(sel, direction, sel.length - 1);
		clearSelection();
		for(int row : sel) {
			addRowSelectionInterval(row + direction, row + direction);
		}
	}

	private int[] getCopyColumns() {
		if(getColumnSelectionAllowed() && getSelectedColumnCount() > 0) {
			return getSelectedColumns();
		}
		final int[] cols = new int[getColumnCount()];
		Arrays.setAll(cols, i -> i);
		return cols;
	}

	/** Copies the selected cells as tab separated text; values with units keep their unit. */
	private void copy() {
		final StringBuilder sb = new StringBuilder();
		for(int row : getSelectedRows()) {
			final int[] cols = getCopyColumns();
			for(int i = 0; i < cols.length; i++) {
				final Object v = getValueAt(row, cols[i]);
				if(i > 0) {
					sb.append('\t');
				}
				sb.append(v == null ? "" : v instanceof UnitDouble ud ? Global.format(ud) : v.toString());
			}
			sb.append('\n');
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sb.toString()), null);
	}

	private void cut() {
		copy();
		if(d_nullValuesAllowed) {
			for(int row : getSelectedRows()) {
				for(int col : getCopyColumns()) {
					setValueAt(null, row, col);
				}
			}
		}
		else if(isResizable()) {
			removeRows(getSelectedModelRows());
		}
	}

	void updateCommands() {
		if(d_commands == null) {
			return; // called while the table is being built
		}
		for(TableCommand c : d_commands) {
			c.update();
		}
		if(d_sortCmd != null) {
			d_sortCmd.putValue(javax.swing.Action.SELECTED_KEY, getRowSorter() != null);
		}
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		updateCommands();
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		updateCommands();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateCommands();
	}

	/** A command on a table, shown as a button by {@link guiTableEditor}; it is enabled while its test passes. */
	public static class TableCommand extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		private final guiTable d_table;
		private final Consumer<guiTable> d_op;
		private final Predicate<guiTable> d_enabled;

		/**
		 * @param table the table the command works on
		 * @param name the command's name
		 * @param tooltip the description
		 * @param op what the command does
		 * @param enabled when the command can be run
		 */
		public TableCommand(guiTable table, String name, String tooltip, Consumer<guiTable> op, Predicate<guiTable> enabled) {
			super(name);
			putValue(SHORT_DESCRIPTION, tooltip);
			d_table = table;
			d_op = op;
			d_enabled = enabled;
			table.d_commands.add(this);
			update();
		}

		void update() {
			setEnabled(d_table.isEnabled() && d_enabled.test(d_table));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			d_table.stopEditing();
			d_op.accept(d_table);
			d_table.updateCommands();
		}
	}

	/** Pastes tab separated text from the system clipboard into the table, from the selected cell on,
	 * adding rows as needed. Subclasses may add to {@link #tryPaste(guiTable)}.
	 */
	public static class PasteAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public PasteAction() {
			super(Intl.intl("Paste"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() instanceof guiTable t) {
				tryPaste(t);
			}
		}

		protected void tryPaste(guiTable t) {
			final String text;
			try {
				text = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			}
			catch(Exception e) {
				return;
			}
			if(text == null || text.isEmpty()) {
				return;
			}
			t.stopEditing();
			final List<String> lines = new ArrayList<>(Arrays.asList(text.split("\\R", -1)));
			if(lines.get(lines.size() - 1).isEmpty()) {
				lines.remove(lines.size() - 1);
			}
			final int row0 = Math.max(0, t.getSelectedRow());
			final int col0 = t.getColumnSelectionAllowed() ? Math.max(0, t.getSelectedColumn()) : 0;

			// add the rows the pasted lines need
			final TableModel m = t.getModel();
			while(t.getRowCount() < row0 + lines.size()) {
				final int before = m.getRowCount();
				if(m instanceof ResizableTableModel rm) {
					if(before < rm.getMaxRows()) {
						rm.insertRow(before, new Object[m.getColumnCount()]);
					}
				}
				else if(m instanceof DefaultTableModel dm) {
					dm.addRow(new Object[m.getColumnCount()]);
				}
				if(m.getRowCount() == before) {
					break;
				}
			}
			for(int i = 0; i < lines.size() && row0 + i < t.getRowCount(); i++) {
				final String[] cells = lines.get(i).split("\t", -1);
				for(int j = 0; j < cells.length && col0 + j < t.getColumnCount(); j++) {
					final String cell = cells[j].trim();
					if(cell.isEmpty() && !t.getNullValuesAllowed()) {
						continue;
					}
					t.d_clipboard.pasteObject(t, cell.isEmpty() ? null : cell, row0 + i, col0 + j);
				}
			}
		}
	}

	/** A cell editor checking a value before it is put in a cell. */
	public interface ValidatedEditor
	{
		/** @throws IllegalArgumentException if the value can't go in the cell */
		void validate(Object value);
	}

	/** Shows values with units in the given unit. */
	public static class UnitDoubleRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;
		private final Unit d_unit;

		public UnitDoubleRenderer(Unit displayUnit) {
			d_unit = displayUnit;
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		@Override
		protected void setValue(Object value) {
			setText(value instanceof UnitDouble ud ? Global.format(ud, d_unit) : "");
		}
	}

	/** Edits values with units: typed text without a unit is taken in the default unit, text with a unit
	 * must have a unit of the same kind. An empty cell gives null.
	 */
	public static class UnitDoubleEditor extends DefaultCellEditor implements ValidatedEditor
	{
		private static final long serialVersionUID = 1L;
		private final Unit d_unit;
		private UnitDouble d_value;

		public UnitDoubleEditor(Unit defaultUnit) {
			super(new JTextField());
			d_unit = defaultUnit;
			((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		}

		public Unit getDefaultUnit() {
			return d_unit;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			final JTextField fld = (JTextField)super.getTableCellEditorComponent(table, value, isSelected, row, column);
			fld.setText(value instanceof UnitDouble ud ? Global.format(ud, d_unit) : "");
			fld.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			return fld;
		}

		@Override
		public boolean stopCellEditing() {
			final JTextField fld = (JTextField)getComponent();
			try {
				final UnitDouble val = Global.parseUnitDouble(fld.getText().trim(), d_unit);
				validate(val);
				d_value = val;
			}
			catch(ParseException | IllegalArgumentException e) {
				fld.setBorder(BorderFactory.createLineBorder(Color.RED));
				return false;
			}
			return super.stopCellEditing();
		}

		@Override
		public Object getCellEditorValue() {
			return d_value;
		}

		@Override
		public void validate(Object value) {
			if(value != null && !(value instanceof UnitDouble ud && ud.isCompatible(d_unit))) {
				throw new IllegalArgumentException(String.format(Intl.intl("%s is not a value in %s."), value, d_unit));
			}
		}
	}
}
