// Stand-in for JScience 3's org.jscience.physics.units.Unit (not served): a unit is a symbol, a dimension
// (base dimension -> exponent) and a linear map to its system unit; only the members melvotra calls.
package org.jscience.physics.units;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleUnaryOperator;

public class Unit
{
	private static final Map<String, Unit> s_symbols = new ConcurrentHashMap<>();

	/** The dimensionless unit. */
	public static final Unit ONE = new Unit("", new TreeMap<>(), 1.0, 0.0);

	private final String d_symbol;
	private final Map<String, Integer> d_dims;
	private final double d_factor; // system value = value * d_factor + d_offset
	private final double d_offset;

	Unit(String symbol, Map<String, Integer> dims, double factor, double offset)
	{
		d_symbol = symbol;
		d_dims = dims;
		d_factor = factor;
		d_offset = offset;
	}

	/** A new base unit of its own dimension, known to {@link #valueOf(CharSequence)} by its symbol. */
	static Unit base(String symbol, String dimension)
	{
		Map<String, Integer> dims = new TreeMap<>();
		dims.put(dimension, 1);
		return register(new Unit(symbol, dims, 1.0, 0.0));
	}

	/** A unit of the same dimension as this one: value in this unit = value in new unit * factor + offset. */
	Unit derive(String symbol, double factor, double offset)
	{
		return register(new Unit(symbol, d_dims, factor * d_factor, offset * d_factor + d_offset));
	}

	private static Unit register(Unit unit)
	{
		s_symbols.putIfAbsent(unit.d_symbol, unit);
		return unit;
	}

	private static final Map<Character, Double> s_prefixes = Map.of('G', 1e9, 'M', 1e6, 'k', 1e3, 'c', 1e-2, 'm', 1e-3,
			'µ', 1e-6);

	public Unit divide(Unit that)
	{
		Map<String, Integer> dims = new TreeMap<>(d_dims);
		that.d_dims.forEach((dim, exp) -> dims.merge(dim, -exp, (a, b) -> (a + b == 0) ? null : a + b));
		return new Unit(d_symbol + "/" + that.d_symbol, dims, d_factor / that.d_factor, 0.0);
	}

	public boolean isCompatible(Unit that)
	{
		return d_dims.equals(that.d_dims);
	}

	/** The unit of the same dimension that the system stores (factor 1, no offset). */
	public Unit getSystemUnit()
	{
		return (d_factor == 1.0 && d_offset == 0.0) ? this : new Unit(d_dims.toString(), d_dims, 1.0, 0.0);
	}

	/** @throws ConversionException if the units are not of the same dimension */
	public DoubleUnaryOperator getConverterTo(Unit that) throws ConversionException
	{
		if (!isCompatible(that))
			throw new ConversionException(this + " is not compatible with " + that);
		return v -> (v * d_factor + d_offset - that.d_offset) / that.d_factor;
	}

	/** Parses a unit symbol, with an SI prefix or a "/" ("m", "mm", "ft", "°C", "Mbit/s", ...); an empty text gives {@link #ONE}. */
	public static Unit valueOf(CharSequence text)
	{
		String sym = text.toString().trim();
		if (sym.isEmpty()) return ONE;
		if (SI.METER == null || NonSI.FOOT == null) throw new IllegalStateException(); // loads the symbols
		Unit u = s_symbols.get(sym);
		if (u != null) return u;
		u = (sym.length() > 1) ? s_symbols.get(sym.substring(1)) : null;
		Double prefix = s_prefixes.get(sym.charAt(0));
		if (u != null && prefix != null && u.d_offset == 0) return u.derive(sym, prefix, 0);
		int slash = sym.lastIndexOf('/');
		if (slash > 0 && slash < sym.length() - 1)
			return valueOf(sym.substring(0, slash)).divide(valueOf(sym.substring(slash + 1)));
		throw new IllegalArgumentException("Unknown unit: " + sym);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof Unit u && u.d_dims.equals(d_dims) && u.d_factor == d_factor
				&& u.d_offset == d_offset);
	}

	@Override
	public int hashCode()
	{
		return d_dims.hashCode() * 31 + Double.hashCode(d_factor) + 7 * Double.hashCode(d_offset);
	}

	@Override
	public String toString()
	{
		return d_symbol;
	}
}
