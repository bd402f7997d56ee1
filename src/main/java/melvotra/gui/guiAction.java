package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/** An action with a name whose work is given as a listener.
 */
public class guiAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;
	private final ActionListener d_action;

	public guiAction(String name, ActionListener action) {
		super(name);
		d_action = action;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		d_action.actionPerformed(e);
	}
}
