package melvotra.gui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/** A plain table set up the way the program's tables behave: given selection mode, edits that
 * start on typing and end when the table loses focus, fixed column order.
 */
public class leanGuiTable extends JTable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param tm the model
	 * @param selectionMode one of the ListSelectionModel modes
	 */
	public leanGuiTable(TableModel tm, int selectionMode) {
		super(tm);
		setSelectionMode(selectionMode);
		setSurrendersFocusOnKeystroke(true);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		getTableHeader().setReorderingAllowed(false);
		setFillsViewportHeight(true);
	}
}
