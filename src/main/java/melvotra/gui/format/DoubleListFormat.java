package melvotra.gui.format;

import java.text.ParseException;

import melvotra.util.Global;

/**
 * Format of a list of up to a given number of numbers, separated by commas, e.g. "1, 2.5, 3".
 */
public class DoubleListFormat extends AFormat<double[]> {
	private static final long serialVersionUID = 1L;

	private final int d_maxCount;
	private final int d_precision;

	/**
	 * @param maxCount  most numbers the list may hold
	 * @param precision maximum number of digits shown after the decimal point
	 */
	public DoubleListFormat(int maxCount, int precision) {
		d_maxCount = maxCount;
		d_precision = precision;
	}

	/** Split the text of a list into its trimmed items (brackets around the list are allowed). */
	static String[] split(String text, int maxCount) throws ParseException {
		String t = text.trim();
		if (t.startsWith("(") && t.endsWith(")"))
			t = t.substring(1, t.length() - 1);
		if (t.isBlank())
			throw new ParseException(text, 0);
		String[] items = t.split(",");
		if (items.length > maxCount)
			throw new ParseException(text, text.length());
		for (int i = 0; i < items.length; ++i)
			items[i] = items[i].trim();
		return items;
	}

	@Override
	protected double[] parse(String text) throws ParseException {
		String[] items = split(text, d_maxCount);
		double[] vals = new double[items.length];
		for (int i = 0; i < items.length; ++i)
			vals[i] = Global.parseDouble(items[i]);
		return vals;
	}

	@Override
	protected String toString(double[] val) {
		StringBuilder sb = new StringBuilder();
		for (double v : val) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(Global.format(v, d_precision));
		}
		return sb.toString();
	}
}
