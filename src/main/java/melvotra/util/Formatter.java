package melvotra.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Formats numbers for display with the decimal separator of a locale. */
public class Formatter
{
	private final DecimalFormatSymbols d_symbols;

	public Formatter(Locale locale) {
		d_symbols = DecimalFormatSymbols.getInstance(locale);
	}

	/**
	 * @return n rounded to maxPrecision significant digits, but keeping all its integer digits, without trailing
	 * zeros; in scientific notation when its magnitude is below 1e-4
	 */
	public String format(double n, int maxPrecision) {
		if (n == 0 || Double.isNaN(n) || Double.isInfinite(n)) return formatPlain(n, 0);
		BigDecimal exact = new BigDecimal(n);
		int intDigits = exact.precision() - exact.scale();
		BigDecimal rounded = exact.round(new MathContext(Math.max(Math.max(1, maxPrecision), intDigits)));
		int exp = rounded.precision() - rounded.scale() - 1; // power of ten of the leading digit
		if (exp < -4)
			return formatSciDigits(rounded.doubleValue(), maxPrecision - 1);
		return formatPlain(rounded.doubleValue(), Math.max(0, maxPrecision - 1 - exp));
	}

	/** @return n in plain notation in w characters (right aligned), with as many decimals as fit */
	public String formatFloat(double n, int w) {
		String intPart = formatPlain(n, 0);
		int decimals = Math.max(0, w - intPart.length() - 1);
		return pad(formatPlain(n, decimals, true), w);
	}

	/** @return n in scientific notation in w characters (right aligned), with as many mantissa digits as fit */
	public String formatSci(double n, int w) {
		String shortest = formatSciDigits(n, 0, true);
		int decimals = Math.max(0, w - shortest.length() - 1);
		return pad(formatSciDigits(n, decimals, true), w);
	}

	/** @return n in w characters: plain notation when it fits and keeps some precision, otherwise scientific */
	public String formatFixedWidth(double n, int w) {
		String plain = formatFloat(n, w);
		boolean lost = (n != 0) && Math.abs(n) < 1e-3;
		return (plain.length() <= w && !lost) ? plain : formatSci(n, w);
	}

	private String formatPlain(double n, int maxDecimals) {
		return formatPlain(n, maxDecimals, false);
	}

	private String formatPlain(double n, int decimals, boolean fixed) {
		DecimalFormat df = new DecimalFormat("0", d_symbols);
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(decimals);
		if (fixed) df.setMinimumFractionDigits(decimals);
		return df.format(n);
	}

	private String formatSciDigits(double n, int decimals) {
		return formatSciDigits(n, decimals, false);
	}

	private String formatSciDigits(double n, int decimals, boolean fixed) {
		String frac = decimals > 0 ? "." + (fixed ? "0" : "#").repeat(decimals) : "";
		return new DecimalFormat("0" + frac + "E0", d_symbols).format(n);
	}

	private static String pad(String s, int w) {
		return s.length() >= w ? s : " ".repeat(w - s.length()) + s;
	}
}
