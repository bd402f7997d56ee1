package melvotra.gui;

import javax.swing.JSeparator;

/** A horizontal line separating sections of a panel.
 */
public class guiSeparator extends JSeparator
{
	private static final long serialVersionUID = 1L;

	public guiSeparator() {
		super(HORIZONTAL);
	}
}
