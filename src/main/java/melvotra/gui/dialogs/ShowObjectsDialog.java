/*
 * Shows an object list built by the caller in a resizable, scrollable dialog. When the list's
 * selection is linked, the dialog adds a Select All button and the list stops observing once the
 * dialog is hidden, so the dialog supports being shown only once.
 */
package melvotra.gui.dialogs;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import melvotra.Intl;
import melvotra.gui.AObjsList;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

public class ShowObjectsDialog<T> extends guiDialog{

	private static final long serialVersionUID = 1L;
	private final AObjsList<T> d_objsList;
	
	public ShowObjectsDialog(Window owner, String title, AObjsList<T> objsList) {
		super(owner, title, guiDialog.OK); // Calling code should call setVisible(true) exactly once.
		setResizable(true);
		
		d_objsList = objsList;
		JButton selectAllBtn = new JButton(Intl.intl("Select All"));
		selectAllBtn.addActionListener( e -> objsList.selectAll() );
		
		JScrollPane currentObjsSP = new JScrollPane(objsList);
		Dimension listSize = new Dimension(200, 300);
		currentObjsSP.setPreferredSize(listSize);

		guiPanel mainPanel = getDialogPane();
		mainPanel.setLayout(new MigLayout("fill, insets 0","","[][grow 0]"));
		mainPanel.add(currentObjsSP, "grow, wrap");
		if( d_objsList.isSelectionLinked() ) {
			mainPanel.add(selectAllBtn, "center, wrap");
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		// With selection linking, showing is valid only while the list still observes. After a
		// hide has removed the observer, showing again fails this check when assertions are
		// enabled.
		assert !d_objsList.isSelectionLinked() || !visible || d_objsList.isObserver() : "ShowObjectsDialog must only be shown once";
		super.setVisible(visible);
		// Hiding detaches a linked list from its source.
		if( d_objsList.isSelectionLinked() && !visible ) {
			d_objsList.removeObserver();
		}
	}

}
