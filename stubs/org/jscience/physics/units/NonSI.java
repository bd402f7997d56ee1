// Stand-in for JScience 3's org.jscience.physics.units.NonSI (not served): the non-SI units melvotra names.
package org.jscience.physics.units;

public final class NonSI
{
	private NonSI() {}

	public static final Unit FOOT = SI.METER.derive("ft", 0.3048, 0);
	public static final Unit INCH = SI.METER.derive("in", 0.0254, 0);
	public static final Unit MINUTE = SI.SECOND.derive("min", 60, 0);
	public static final Unit DEGREE_ANGLE = SI.RADIAN.derive("°", Math.PI / 180, 0);
	public static final Unit PERCENT = Unit.ONE.derive("%", 0.01, 0);
	public static final Unit FAHRENHEIT = SI.KELVIN.derive("°F", 5.0 / 9, 459.67 * 5 / 9);
	public static final Unit RANKINE = SI.KELVIN.derive("°R", 5.0 / 9, 0);
}
