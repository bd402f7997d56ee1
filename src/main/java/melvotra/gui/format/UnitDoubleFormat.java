package melvotra.gui.format;

import java.text.ParseException;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/**
 * Format of a value with a unit; a value typed without a unit is in the unit of the unit source.
 */
public class UnitDoubleFormat extends AFormat<UnitDouble> {
	private static final long serialVersionUID = 1L;

	private final IUnitSrc d_unitSrc;

	public UnitDoubleFormat(IUnitSrc unitSrc) {
		d_unitSrc = unitSrc;
	}

	@Override
	protected UnitDouble parse(String text) throws ParseException {
		UnitDouble val = Global.parseUnitDouble(text.trim(), d_unitSrc.getUnit());
		if (val == null)
			throw new ParseException(text, 0);
		return val;
	}

	@Override
	protected String toString(UnitDouble val) {
		return Global.format(val, d_unitSrc.getUnit());
	}
}
