// Stand-in for JScience 3's org.jscience.physics.units.SI (not served): the SI units melvotra names.
package org.jscience.physics.units;

public final class SI
{
	private SI() {}

	public static final Unit METER = Unit.base("m", "length");
	public static final Unit MILLIMETER = METER.derive("mm", 1e-3, 0);
	public static final Unit CENTIMETER = METER.derive("cm", 1e-2, 0);
	public static final Unit SECOND = Unit.base("s", "time");
	public static final Unit RADIAN = Unit.base("rad", "angle");
	public static final Unit KELVIN = Unit.base("K", "temperature");
	public static final Unit CELSIUS = KELVIN.derive("°C", 1, 273.15);
	public static final Unit BIT = Unit.base("bit", "information");

	/** The unit 10^6 times the given one, e.g. MEGA(BIT) = Mbit. */
	public static Unit MEGA(Unit unit)
	{
		return unit.derive("M" + unit, 1e6, 0);
	}
}
