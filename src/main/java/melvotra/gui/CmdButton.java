package melvotra.gui;

import javax.swing.Action;
import javax.swing.JButton;

/** A button that runs a command (such as the row commands of {@link melvotra.gui.table.guiTable})
 * and follows its name, icon, tool tip and enabled state.
 */
public class CmdButton extends JButton
{
	private static final long serialVersionUID = 1L;

	public CmdButton(Action cmd) {
		super(cmd);
	}
}
