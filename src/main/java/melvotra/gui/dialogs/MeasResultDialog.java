/*
 * Shows one measured value in a read-only, right-aligned field, with a Copy button that puts the
 * value's toString() text on the system clipboard. The OK button is the only dialog button.
 */
package melvotra.gui.dialogs;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import melvotra.Intl;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;

public class MeasResultDialog extends guiDialog {
	private static final long serialVersionUID = 1L;

	private guiUnitDoubleField d_measValue;
	private JButton d_copyValue;
	
	public MeasResultDialog(Window owner, UnitDouble value) {
		super(owner, Intl.intl("Measurement Result"), guiDialog.OK);
		
		d_measValue = new guiUnitDoubleField(value);
		d_measValue.setEditable(false);
		d_measValue.setHorizontalAlignment(SwingConstants.RIGHT);
		
		d_copyValue = new JButton(Intl.intl("Copy"), guiUtil.loadTeciIcon("Copy16.gif"));
		d_copyValue.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
	                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value.toString()),null);
	            } catch( Exception ex ) {
	                System.err.println("[23498f] Could not copy to clipboard");
	                ex.printStackTrace();
	            }
				
			}
		});
		
		//Layout
		guiPanel pnl = getDialogPane();
		pnl.setLayout(new MigLayout("fill, insets 0, gap 6"));
		pnl.add(new JLabel(Intl.intl("Total Measurement: ")));
		pnl.add(d_measValue);
		pnl.add(d_copyValue);
	}
}
