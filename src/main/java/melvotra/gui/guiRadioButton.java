package melvotra.gui;

import javax.swing.JRadioButton;

/** A radio button that knows whether the user changed it.
 */
public class guiRadioButton extends JRadioButton implements Modifiable
{
	private static final long serialVersionUID = 1L;
	private boolean d_modified = false;

	public guiRadioButton(String text) {
		super(text);
		addActionListener(e -> d_modified = true);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
