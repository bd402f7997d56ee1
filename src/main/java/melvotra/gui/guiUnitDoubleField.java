package melvotra.gui;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

/** A text field showing a value with its unit.
 */
public class guiUnitDoubleField extends guiTextField
{
	private static final long serialVersionUID = 1L;

	public guiUnitDoubleField(UnitDouble value) {
		super(value == null ? "" : Global.format(value));
		setModified(false);
	}
}
