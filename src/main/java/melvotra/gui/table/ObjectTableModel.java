/*
 * Exposes a list of row objects as a Swing table model, reading and writing each column through
 * the getter and setter of its TableColProp. The supplier creates blank row objects both for
 * insertRow and for setValueAt when it writes past the last row. Each mutating method fires the
 * matching table event so attached views refresh.
 */
package melvotra.gui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

public class ObjectTableModel<T> extends AbstractTableModel implements ResizableTableModel, IRowMoveable {
	private static final long	serialVersionUID	= 1L;

	private final int						d_maxRows;
	private final boolean					d_canAddRows;

	private final Supplier<T>				d_initializer;
	private final List<TableColProp<T>> 	d_colProps;

	private List<T> d_rows = new ArrayList<>();

	public ObjectTableModel(Supplier<T> initializer, List<TableColProp<T>> colProps) {
		this(initializer, colProps, true, Integer.MAX_VALUE);
	}

	public ObjectTableModel(Supplier<T> initializer, List<TableColProp<T>> colProps, boolean canAddRows, int maxRows) {
		d_initializer = initializer;
		d_colProps = colProps;
		d_canAddRows = canAddRows;
		d_maxRows = maxRows;
	}

	/**
	 * The list is copied, so later changes to the caller's list do not reach the model.
	 */
	public void setRows(List<T> rows) {
		this.d_rows = new ArrayList<>(rows);
		// Force complete refresh.
		fireTableDataChanged();
	}

	/**
	 * Returns the live list, so edits made through it fire no table events.
	 */
	public List<T> getRows() {
		return d_rows;
	}

	@Override
	public void insertRow(int index, Object[] row) {
		// row must hold at least one value per column, applied in column order.
		final T t = d_initializer.get();

		for (int i = 0; i < d_colProps.size(); i++) {
			d_colProps.get(i).setter.accept(t, row[i]);
		}

		d_rows.add(index, t);
		fireTableRowsInserted(index, index);
	}

	/**
	 * Appends blank rows up to newSize and fires one insert event for the whole appended range;
	 * for example, growing 3 rows to 6 fires rows 3 to 5.
	 */
	private void growToSize(final int newSize) {
		final int rowsBeforeGrow = d_rows.size();

		while (d_rows.size() < newSize) {
			if (!d_canAddRows) {
				throw new UnsupportedOperationException("Table model configuration error.");
			}

			d_rows.add(d_initializer.get());
		}

		if (d_rows.size() != rowsBeforeGrow) {
			fireTableRowsInserted(rowsBeforeGrow, d_rows.size() - 1);
		}
	}

	@Override
	public void removeRow(int index) {
		d_rows.remove(index);
		fireTableRowsDeleted(index, index);
	}

	@Override
	public int getMaxRows() {
		return d_maxRows;
	}

	@Override
	public int getRowCount() {
		return d_rows.size();
	}

	@Override
	public int getColumnCount() {
		return d_colProps.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return d_colProps.get(columnIndex).clazz;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return d_colProps.get(columnIndex).getter.apply(d_rows.get(rowIndex));
	}

	/**
	 * Writes past the last row grow the model, so a paste below the end adds rows. Out-of-range
	 * columns are ignored silently, and so are new rows when growth is off or the row is at or
	 * beyond d_maxRows.
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (columnIndex >= getColumnCount()) {
			return;
		}

		if (rowIndex >= getRowCount()) {
			if (!d_canAddRows || rowIndex >= d_maxRows) {
				return;
			}

			growToSize(rowIndex + 1);
		}

		d_colProps.get(columnIndex).setter.accept(d_rows.get(rowIndex), value);
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	/**
	 * Expects ascending selectedRows. Entries 0 to lastRow are removed from the end backward so
	 * earlier indexes stay valid, then reinserted at index plus direction. For example, with
	 * A,B,C,D, rows 1 and 2 selected and direction -1, removal leaves A,D, and reinsertion gives
	 * B,C,A,D.
	 */
	@Override
	public void moveRows(int[] selectedRows, int direction, int lastRow) {
		final List<T> rowData = new ArrayList<>(Collections.nCopies(selectedRows.length, null));

		for (int currRow = lastRow; currRow >= 0; currRow--) {
			final int rowIx = selectedRows[currRow];

			rowData.set(currRow, d_rows.get(rowIx));
			d_rows.remove(rowIx);
			fireTableRowsDeleted(rowIx, rowIx);
		}

		for (int currRow = 0; currRow <= lastRow; currRow++) {
			final T data = rowData.get(currRow);
			final int newIx = selectedRows[currRow] + direction;

			d_rows.add(newIx, data);
			fireTableRowsInserted(newIx, newIx);
		}
	}
} // end ObjectTableModel
