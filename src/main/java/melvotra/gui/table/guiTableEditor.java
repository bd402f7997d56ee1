/*
 * Builds a panel that puts a guiTable in a scroll pane and stacks command buttons beside it,
 * chosen by a bit mask of options. Each button wraps a command taken from the table, so this panel
 * only arranges controls while the row actions live in the table. Controls go in a fixed order,
 * each on the next grid row of the button column: insert, remove, remove all, move up and down,
 * copy, paste and cut, any custom commands, then the sort box.
 */
package melvotra.gui.table;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import melvotra.gui.CmdButton;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;

/** Creates a JScrollPane with an associated set of buttons.
 * 
 */

public class guiTableEditor extends guiPanel  {
	private static final long serialVersionUID = 3116205787528558000L;
	
	public static final int NONE = 0;
	public static final int REMOVE_ROW = 2;
	public static final int INSERT_ROW = 4;
	public static final int MOVE_ROW_UP_DOWN = 8;
	public static final int CUT_COPY_PASTE = 16;
	public static final int SORT_BOX = 32;
	public static final int REMOVE_ALL = 64;
	/**
	 * The flags are separate bits and combine with |. For example, ALL is 2|4|8|16|32 = 62, ALL2
	 * adds REMOVE_ALL for 126, and ALL_NO_MOVE is 22.
	 */
	public static final int ALL = REMOVE_ROW | INSERT_ROW | MOVE_ROW_UP_DOWN | CUT_COPY_PASTE | SORT_BOX;
	public static final int ALL_NO_SORT = REMOVE_ROW | INSERT_ROW | MOVE_ROW_UP_DOWN | CUT_COPY_PASTE;
	public static final int ALL2 = REMOVE_ROW| REMOVE_ALL | INSERT_ROW | MOVE_ROW_UP_DOWN | CUT_COPY_PASTE | SORT_BOX;
	public static final int ALL_NO_MOVE = REMOVE_ROW | INSERT_ROW | CUT_COPY_PASTE;

	private final guiTable d_table;

	private CmdButton d_removeRow;
	private CmdButton d_removeAll;
	private CmdButton d_insertRow;
	private CmdButton d_rowUp;
	private CmdButton d_rowDown;
	private guiCheckBox d_sortBox;  

	/** Creates the button set without custom commands.
	 * 
	 * @param table 
	 * @param options controls which buttons will be placed, options can be combined with logical or,
	 * 	or use {@link guiTableEditor#ALL}
	 */
	public guiTableEditor(guiTable table, int options) {
		this(table, options, Collections.emptyList());
	}

	/** Creates the button set. This is the most general constructor.
	 * 
	 * @param table  
	 * @param options controls which buttons will be placed, options can be combined with logical or,
	 * 	or use {@link guiTableEditor#ALL}
	 * @param customCommands factories for additional command buttons placed below the standard ones
	 */
	public guiTableEditor(guiTable table, int options, List<Function<guiTable,guiTable.TableCommand>> customCommands) {
		d_table = table;
		initialize(options, customCommands);		
	}

	private void initialize(int options, List<Function<guiTable,guiTable.TableCommand>> customCommands){
		this.setLayout(new GridBagLayout());

		// The scroll pane covers grid column 0 across ten rows and takes all extra space through
		// its weights, while the buttons keep their size in column 1.
		final JScrollPane sPane = new JScrollPane(d_table );
		GridBagUtil.add(this, sPane, 0,0,1,10, 0,0,0,0,
				GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
		// Backing-store mode scrolls by copying from an off-screen image rather than repainting
		// the whole view.
		sPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

		final boolean insert = ((options & INSERT_ROW ) != 0);
		final boolean remove = ((options & REMOVE_ROW ) != 0);
		final boolean removeAll = ((options & REMOVE_ALL ) != 0);
		final boolean sort = ((options & SORT_BOX ) != 0);
		final boolean upDown = ((options & MOVE_ROW_UP_DOWN ) != 0);
		final boolean cutCopyPaste = ((options & CUT_COPY_PASTE ) != 0);

		// nextRow is the next free grid row in the button column. separationSpace adds 6 to the
		// top gap of a group's first control once an earlier group has been placed.
		int nextRow = 0;
		int separationSpace = 0;

		if( insert ) {
			d_insertRow = new CmdButton(d_table.getInsertRowCommand());
			GridBagUtil.add(this, d_insertRow, 1,nextRow++,1,1, 0,11,0,0,
					GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
		}

		if( remove ) {
			d_removeRow = new CmdButton(d_table.getRemoveRowCommand());
			GridBagUtil.add(this, d_removeRow,1,nextRow++,1,1, 5,11,0,0,
					GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
		}

		if( removeAll ) {
			d_removeAll = new CmdButton(d_table.getRemoveAllCommand());
			GridBagUtil.add(this, d_removeAll,1,nextRow++,1,1, 5,11,0,0,
					GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
		}

		// Only insert or remove open a gap, so a remove-all button on its own leaves
		// separationSpace at 0.
		if (insert || remove) {
			separationSpace = 6;
		}

		if (upDown) {
			d_rowUp = new CmdButton(d_table.getMoveRowUpCommand());
			d_rowDown = new CmdButton(d_table.getMoveRowDownCommand());
			// For example, with INSERT_ROW and MOVE_ROW_UP_DOWN, insert sits at row 0 with top gap
			// 0, up at row 1 with 11, and down at row 2 with 5.
			GridBagUtil.add(this, d_rowUp,1,nextRow++,1,1, 5+separationSpace,11,0,0,
					GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
			GridBagUtil.add(this, d_rowDown,1,nextRow++,1,1, 5,11,0,0,
					GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);

			separationSpace = 6;
		}

		if (cutCopyPaste) {
			GridBagUtil.add(this, new CmdButton(d_table.getCopyCommand()),1,nextRow++,1,1, 5+separationSpace,11,0,0,
					GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
			// Paste and cut use separationSpace alone as their top gap: 6 after an earlier group,
			// 0 when this group comes first.
			GridBagUtil.add(this, new CmdButton(d_table.getPasteCommand()),1,nextRow++,1,1, separationSpace,11,0,0,
					GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);

			GridBagUtil.add(this, new CmdButton(d_table.getCutCommand()),1,nextRow++,1,1, separationSpace,11,0,0,
					GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);

			separationSpace = 6;
		}

		if(!customCommands.isEmpty()) {			
			for(int i = 0; i < customCommands.size(); i++) {
				// Each factory is applied once to the table to build its command, and only the
				// first custom button gets the extra group gap.
				final int top = (i == 0 ? 5+separationSpace : separationSpace);
			
				GridBagUtil.add(this, new CmdButton(customCommands.get(i).apply(d_table)),1,nextRow++,1,1, top,11,0,0,
						GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);			
			}
			
			separationSpace = 6;
		}

		// The sort check box always comes last, after any custom commands.
		if(sort) {
			d_sortBox = new guiCheckBox(d_table.getEnableSortCommand());
			GridBagUtil.add(this, d_sortBox,1,nextRow++,1,1, 5+separationSpace,11,0,0,
					GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
		}
	} // end initialize

	public guiTable getTable() {
		return d_table;
	}
} // end guiTableEditor Class
