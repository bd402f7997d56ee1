package melvotra.gui;

import java.util.ArrayList;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/** A button group made from its buttons, in which the selected button can also be unselected,
 * leaving none selected (e.g. to show a mixed state).
 */
public class guiButtonGroup extends ButtonGroup
{
	private static final long serialVersionUID = 1L;

	public guiButtonGroup(AbstractButton... buttons) {
		for(AbstractButton b : buttons) {
			add(b);
		}
	}

	@Override
	public void setSelected(ButtonModel m, boolean b) {
		if(!b && m != null && m == getSelection()) {
			clearSelection();
		}
		else {
			super.setSelected(m, b);
		}
	}

	public Stream<AbstractButton> stream() {
		return new ArrayList<>(buttons).stream();
	}
}
