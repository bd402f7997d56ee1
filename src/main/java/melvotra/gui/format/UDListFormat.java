package melvotra.gui.format;

import java.text.ParseException;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/**
 * Format of a list of up to a given number of values with units, separated by commas, e.g. "1 m, 20 cm".
 * Values typed without a unit are in the unit of the unit source.
 */
public class UDListFormat extends AFormat<UnitDouble[]> {
	private static final long serialVersionUID = 1L;

	private final IUnitSrc d_unitSrc;
	private final int d_maxCount;
	private final int d_precision;

	public UDListFormat(IUnitSrc unitSrc, int maxCount, int precision) {
		d_unitSrc = unitSrc;
		d_maxCount = maxCount;
		d_precision = precision;
	}

	@Override
	protected UnitDouble[] parse(String text) throws ParseException {
		String[] items = DoubleListFormat.split(text, d_maxCount);
		UnitDouble[] vals = new UnitDouble[items.length];
		for (int i = 0; i < items.length; ++i) {
			vals[i] = Global.parseUnitDouble(items[i], d_unitSrc.getUnit());
			if (vals[i] == null)
				throw new ParseException(text, 0);
		}
		return vals;
	}

	@Override
	protected String toString(UnitDouble[] val) {
		StringBuilder sb = new StringBuilder();
		for (UnitDouble v : val) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(Global.format(v, d_unitSrc.getUnit(), d_precision));
		}
		return sb.toString();
	}
}
