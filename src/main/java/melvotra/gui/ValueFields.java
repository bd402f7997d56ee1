package melvotra.gui;

import java.text.ParseException;

import melvotra.gui.format.AFormat;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.IntVR;
import melvotra.util.ValueRange;

/** Creates {@link ValueField}s for numbers and unit values. A field made without an initial value
 * starts at the value of its range nearest to 0.
 */
public class ValueFields
{
	private static final int NUM_COLUMNS = 6;

	private static final AFormat<Integer> INT_FORMAT = new AFormat<Integer>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected Integer parse(String text) throws ParseException {
			try {
				return Integer.valueOf(text.trim());
			}
			catch(NumberFormatException e) {
				throw new ParseException(text, 0);
			}
		}

		@Override
		protected String toString(Integer val) {
			return val.toString();
		}
	};

	private static final AFormat<Double> DOUBLE_FORMAT = new AFormat<Double>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected Double parse(String text) throws ParseException {
			return Global.parseDouble(text);
		}

		@Override
		protected String toString(Double val) {
			return Global.format(val);
		}
	};

	public static ValueField<Integer> intFld(IntVR range) {
		return intFld(range.clampValue(0), range);
	}

	public static ValueField<Integer> intFld(int value, IntVR range) {
		return numFld(new ValueField<>(INT_FORMAT, value, range));
	}

	public static ValueField<Double> doubleFld(DoubleVR range) {
		return doubleFld(range.clampValue(0.0), range);
	}

	public static ValueField<Double> doubleFld(double value, DoubleVR range) {
		return numFld(new ValueField<>(DOUBLE_FORMAT, value, range));
	}

	/** A field for values with units, shown in the unit of the source; typed values may name their own unit. */
	public static ValueField<UnitDouble> udFld(UnitDouble value, ValueRange<UnitDouble> range, IUnitSrc unitSrc) {
		final AFormat<UnitDouble> format = new AFormat<UnitDouble>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected UnitDouble parse(String text) throws ParseException {
				return Global.parseUnitDouble(text.trim(), unitSrc.getUnit());
			}

			@Override
			protected String toString(UnitDouble val) {
				return Global.format(val, unitSrc);
			}
		};
		return numFld(new ValueField<>(format, value, range));
	}

	private static <T> ValueField<T> numFld(ValueField<T> fld) {
		fld.setColumns(NUM_COLUMNS);
		return fld;
	}
}
