package melvotra.gui.table;

import javax.swing.table.DefaultTableModel;

/** A table model with fixed, typed columns and any number of rows. Setting a value past the last row
 * adds the rows needed.
 */
public class guiDefaultTableModel extends DefaultTableModel implements ResizableTableModel, IRowMoveable
{
	private static final long serialVersionUID = 1L;
	private final Class<?>[] d_classes;

	/**
	 * @param headers the column names
	 * @param classes the class of each column's values
	 */
	public guiDefaultTableModel(String[] headers, Class<?>[] classes) {
		super(headers, 0);
		d_classes = classes.clone();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return d_classes[columnIndex];
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		if(row >= getRowCount()) {
			if(row >= getMaxRows()) {
				return;
			}
			setRowCount(row + 1);
		}
		super.setValueAt(aValue, row, column);
	}

	@Override
	public int getMaxRows() {
		return Integer.MAX_VALUE;
	}

	@Override
	public void moveRows(int[] selectedRows, int direction, int lastRow) {
		if(direction < 0) {
			for(int i = 0; i <= lastRow; i++) {
				moveRow(selectedRows[i], selectedRows[i], selectedRows[i] + direction);
			}
		}
		else {
			for(int i = lastRow; i >= 0; i--) {
				moveRow(selectedRows[i], selectedRows[i], selectedRows[i] + direction);
			}
		}
	}
}
