package melvotra.gui.table;

import javax.swing.table.TableModel;

/** A table model to which {@link guiTable} can add and from which it can remove rows.
 */
public interface ResizableTableModel extends TableModel
{
	/** Inserts a row at the given index.
	 * @param index where the row goes
	 * @param row the values of the row's cells
	 */
	void insertRow(int index, Object[] row);

	void removeRow(int index);

	/** @return the largest number of rows the model accepts */
	int getMaxRows();
}
