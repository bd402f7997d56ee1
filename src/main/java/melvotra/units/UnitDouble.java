package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.Unit;

import melvotra.util.theUtil;

/** An immutable double value with its unit. */
public class UnitDouble implements Comparable<UnitDouble>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final double d_val;
	private final Unit d_unit;

	public UnitDouble(double val, Unit unit)
	{
		d_val = val;
		d_unit = (unit != null) ? unit : Unit.ONE;
	}

	public double getValueNoUnit() { return d_val; }

	/** Same as {@link #getValueNoUnit()}. */
	public double getRawValue() { return d_val; }

	public Unit getUnit() { return d_unit; }

	/** @return the value in the given unit */
	public double getValue(Unit unit) throws ConversionException { return convert(d_val, d_unit, unit); }

	/** Same as {@link #getValue(Unit)}. */
	public double get(Unit unit) throws ConversionException { return getValue(unit); }

	public boolean isCompatible(Unit unit) { return areCompatible(d_unit, unit); }

	public UnitDouble convert(Unit unit) throws ConversionException
	{
		return unit.equals(d_unit) ? this : new UnitDouble(getValue(unit), unit);
	}

	public static double convert(double val, Unit from, Unit to) throws ConversionException
	{
		return from.equals(to) ? val : from.getConverterTo(to).applyAsDouble(val);
	}

	/** @return whether the units have the same dimension; a unitless value (Unit.ONE) fits any unit */
	public static boolean areCompatible(Unit u1, Unit u2)
	{
		return u1 != null && u2 != null && (u1.isCompatible(u2) || u1.equals(Unit.ONE) || u2.equals(Unit.ONE));
	}

	/** @return a unitless value taken in unit; a value with a unit converted to unit */
	public UnitDouble reinterpret(Unit unit) throws ConversionException
	{
		return d_unit.equals(Unit.ONE) ? new UnitDouble(d_val, unit) : convert(unit);
	}

	/** @return 0 if the values are within tol (in this value's unit), else the sign of this - other */
	public int compareTo(UnitDouble other, double tol) { return theUtil.compare(d_val, other.getValue(d_unit), tol); }

	/** @return 0 if the values differ by at most tol relative to the larger magnitude, else the sign of this - other */
	public int compareToRel(UnitDouble other, double tol) { return theUtil.relCompare(d_val, other.getValue(d_unit), tol); }

	public boolean lt(UnitDouble other, double tol) { return d_val < other.getValue(d_unit) - tol; }

	public boolean gt(UnitDouble other, double tol) { return d_val > other.getValue(d_unit) + tol; }

	/** @return whether the values are equal within tol (in this value's unit) */
	public boolean eq(UnitDouble other, double tol) { return Math.abs(d_val - other.getValue(d_unit)) <= tol; }

	public boolean le(UnitDouble other, double tol) { return d_val <= other.getValue(d_unit) + tol; }

	public boolean ge(UnitDouble other, double tol) { return d_val >= other.getValue(d_unit) - tol; }

	@Override
	public int compareTo(UnitDouble other)
	{
		return Double.compare(d_val, other.getValue(d_unit));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof UnitDouble ud && ud.d_unit.isCompatible(d_unit) && compareTo(ud) == 0);
	}

	@Override
	public int hashCode()
	{
		Unit sys = d_unit.getSystemUnit();
		return sys.hashCode() ^ Double.hashCode(getValue(sys) + 0.0);
	}

	/** "value unit", as parsed back by Global.parseUnitDouble (Locale.US). */
	@Override
	public String toString()
	{
		String unit = d_unit.toString();
		return unit.isEmpty() ? Double.toString(d_val) : d_val + " " + unit;
	}
}
