package melvotra.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/** The application's label.
 */
public class guiLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	public guiLabel() {
		super();
	}

	public guiLabel(String text) {
		super(text);
	}

	public guiLabel(Icon icon) {
		super(icon);
	}
}
