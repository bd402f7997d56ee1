package melvotra.gui.table;

import javax.swing.ListSelectionModel;

/** Factories for the program's tables.
 */
public class guiTableUtil
{
	/** Creates a table with the given columns, no rows, and a {@link guiDefaultTableModel}.
	 * @param headers the column names
	 * @param classes the class of each column's values
	 */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes) {
		return new guiTable(new guiDefaultTableModel(headers, classes), ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}
}
