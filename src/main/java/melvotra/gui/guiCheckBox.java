package melvotra.gui;

import javax.swing.Action;
import javax.swing.JCheckBox;

/** The application's check box.
 */
public class guiCheckBox extends JCheckBox
{
	private static final long serialVersionUID = 1L;

	public guiCheckBox(String text) {
		super(text);
	}

	public guiCheckBox(String text, boolean selected) {
		super(text, selected);
	}

	public guiCheckBox(Action action) {
		super(action);
	}
}
