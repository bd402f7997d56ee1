package melvotra.gui;

import javax.swing.JCheckBox;

/** A check box with three states: 0 = unchecked, 1 = checked, 2 = undetermined (e.g. mixed).
 * Clicking an undetermined box checks it.
 */
public class guiMultiStateCheckBox extends JCheckBox implements Modifiable
{
	private static final long serialVersionUID = 1L;
	private boolean d_undetermined = false;
	private boolean d_modified = false;

	public guiMultiStateCheckBox() {
		addItemListener(e -> setUndetermined(false));
		addActionListener(e -> d_modified = true);
	}

	/** @return 0 = unchecked, 1 = checked, 2 = undetermined */
	public int getState() {
		return d_undetermined ? 2 : isSelected() ? 1 : 0;
	}

	/** @param state 0 = unchecked, 1 = checked, 2 = undetermined */
	public void setState(int state) {
		setSelected(state == 1);
		setUndetermined(state == 2);
	}

	private void setUndetermined(boolean undetermined) {
		d_undetermined = undetermined;
		// shown by FlatLaf as a dash
		putClientProperty("JButton.selectedState", undetermined ? "indeterminate" : null);
		repaint();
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
