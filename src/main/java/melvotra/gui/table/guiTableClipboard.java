package melvotra.gui.table;

/** How a {@link guiTable} puts clipboard data into its cells.
 */
public interface guiTableClipboard
{
	/** Pastes one value into a cell, converting it to the column's type.
	 * @param table the table
	 * @param data the value to paste (often text), or null to clear the cell
	 * @param pasteRow the view row
	 * @param pasteCol the view column
	 * @return true if the cell was set
	 */
	boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol);
}
