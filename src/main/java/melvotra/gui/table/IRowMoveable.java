package melvotra.gui.table;

/** A table model whose rows can be moved up and down, as the row up/down commands of {@link guiTable} do.
 */
public interface IRowMoveable
{
	/** Moves the given rows one place.
	 * @param selectedRows the rows to move, in increasing order
	 * @param direction -1 to move up, +1 to move down
	 * @param lastRow the index in selectedRows of the last row to move
	 */
	void moveRows(int[] selectedRows, int direction, int lastRow);
}
