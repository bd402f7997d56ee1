package melvotra.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.io.TeciLogging;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;

/** General purpose utilities/functions. */
public class Global
{
	/** String to use for English measurement length format when length unit is foot. */
	public static String s_engLenFormat = "ft;in;";

	/** significant digits than can be displayed on the screen in label fields, etc. */
	public static final int NUM_DISPLAY_SIG_DIGS = 6;

	/**
	 * Replaced wholesale by setLocale rather than changed in place. The static wrappers below read
	 * this field on every call, so they pick up a new locale at once.
	 */
	public static Formatter FORMATTER = new Formatter(Locale.getDefault());

	public static String formatFixedWidth(double n, int w) { return FORMATTER.formatFixedWidth(n,w); }
	public static String formatFloat(double n, int w) { return FORMATTER.formatFloat(n,w); }
	public static String formatSci(double n, int w) { return FORMATTER.formatSci(n,w); }
	public static String format(double n) { return format(n, NUM_DISPLAY_SIG_DIGS); }
	public static String format(double n, int maxPrecision) { return FORMATTER.format(n, maxPrecision); }

	/** Sets the {@link Formatter}'s {@link Locale} for number formating purpose
	 * also used to convert double numbers to comma or dot formated string */
	public static void setLocale(Locale l) { FORMATTER = new Formatter(l); }





	/**
	 * Formats a number for display on a graph axis or range field.
	 * Zero and values with a magnitude from 0.099 up to 9999 are shown in plain decimal
	 * notation; all other values are displayed in scientific notation.
	 *
	 * @param number  double to be formatted
	 **/
	public static String formatGraph(double number)
	{
		// A no-argument DecimalFormat uses the JVM default locale's symbols, not FORMATTER's
		// locale, so graph labels ignore setLocale.
		DecimalFormat df = new DecimalFormat(); // We wanna use & modify the decimal format:

		// Bands by magnitude: 1234.5 -> "1234.5", 12.345 -> "12.35", 0.5 -> ".500", 0.05 ->
		// "5.0E-02". Values of 9999 and above, and NaN, fall through to scientific notation.
		if (Math.abs(number) == 0)
			df.applyPattern("##0.0");
		else if (Math.abs(number) < 9999 && Math.abs(number) >= 100)
			df.applyPattern("###0.0");
		else if (Math.abs(number) < 100 && Math.abs(number) >= 1)
			df.applyPattern("#0.00");
		else if (Math.abs(number) < 1 && Math.abs(number) > .099)
			df.applyPattern("#.000");
		else
			df.applyPattern("0.0##E00");

		// we format the number using the fomatter, to the proper length
		return df.format(number);
	}





	// convert the data from string format to a double
	public static double parseDouble(CharSequence origText) throws ParseException
	{
		// Uses the JVM default locale, not the locale given to setLocale.
		return parseDouble(origText, Locale.getDefault(), null, new ParsePosition(0));
	}

	public static double parseDouble(CharSequence origText, Locale numFormatLocale) throws ParseException
	{
		return parseDouble(origText, numFormatLocale, null, new ParsePosition(0));
	}

	//-----------------------------------------------------------------------------------------
	/**
	 * Converts string -> double value using regional context
	 * @param origText  - Original text to parse into a double
	 * @param numFormatLocale - numerical format locale context
	 * @param parsedTextOut - [OUT] receives the text actually parsed (after stripping '+' signs)
	 * @param pos - [IN/OUT] starting position in origText; 
	 *                       also receives the index of the char that is not parsed
	 * @return Parsed value
	 * @throws ParseException - origText cannot be parsed into a valid double number using numFormatLocale format
	 */
	private static double parseDouble(CharSequence origText, Locale numFormatLocale, 
									  StringBuilder parsedTextOut, ParsePosition pos) throws ParseException
	{
		assert (origText != null);
		assert (numFormatLocale != null);
		assert (pos != null);

		NumberFormat			nf = NumberFormat.getInstance(numFormatLocale);
		int 					initPos = pos.getIndex();
		// stripStart removes every leading '+', and only the first "E+"/"e+" is rewritten, so
		// "+1.5E+3" is parsed as "1.5E3".
		String 					text = origText.toString();

		text = StringUtils.stripStart(text, "+");
		text = StringUtils.replaceOnce(text, "E+", "E");
		text = StringUtils.replaceOnce(text, "e+", "e");

		if (parsedTextOut != null) 
		{
			// Receives the stripped text, so callers can measure how many characters stripping
			// removed.
			parsedTextOut.setLength(text.length()); // Ensure char buffer is the correct length
			parsedTextOut.replace(0, text.length(), text.toString());
		}

		// Succeeds only if NumberFormat consumed the whole text. A prefix match such as "2mm" -> 2
		// is rejected here.
		Number num = nf.parse(text, pos); // always performs lenient parsing!

		if ((num != null) && (pos.getIndex() == text.length()))
			return num.doubleValue();
		try
		{	// Try again using a more intelligent parser.  
			// A partial first parse may have advanced pos, so rewind before retrying.
			pos.setIndex(initPos);
			double d = theUtil.parseDoubleRobust(text, pos);
			// Leftover text and any RuntimeException from the retry both end up as the
			// ParseException below.
			if (pos.getIndex() != text.length())
                throw new RuntimeException();
			else
				return d;				
		} 
		catch (RuntimeException re)
		{	
			// The message quotes the text as the user typed it. The error offset indexes the
			// stripped text.
			String 	msg = String.format(Intl.intl("Unparseable number: %s"), origText);
			throw new ParseException(msg, pos.getIndex());
		}
	}
	//-----------------------------------------------------------------------------------------





	public static UnitDouble parseUnitDouble(CharSequence value) throws ParseException
	{
		return parseUnitDouble(value, null);
	}

	/**
	 * Parses from formats like (assuming Locale.US):
	 *   "12 mm"
	 *   "12mm"
	 *   "12"
	 * 
	 * @param value
	 * @return UnitDouble("12", "mm")
	 * @throws ParseException
	 */
	public static UnitDouble parseUnitDouble(CharSequence value, Unit defUnit) throws ParseException
	{
		return parseUnitDouble(value, defUnit, Locale.getDefault());
	}
	
	public static UnitDouble parseUnitDouble(CharSequence value, Unit defUnit, Locale numFormatLocale) throws ParseException
	{
		// Only spaces separate tokens; tabs stay inside a token.
		StringTokenizer tok = new StringTokenizer(value.toString(), " ");
		final int numToks = tok.countTokens();

		if (numToks == 0)
		{	// Nothing to parse from
			// Empty or all-space input returns null instead of throwing.
			return null;
		} 
		else if (numToks == 1)
		{	
			// A missing default becomes Unit.ONE here, so a unit typed without a space is always
			// checked for compatibility against it. The two-token branch passes null and skips
			// that check.
			if (defUnit == null)
				defUnit = Unit.ONE;
			
			String 			valStr = tok.nextToken();
			ParseException 	caughtExc = null;

			// Either there is no unit (defaults to unity), or there is a unit, but
			// it was omitted (this is the case "2mm")
			for (int m = valStr.length(); m >= 1; m--)
			{	// Try to parse the value string as a double number,
				// decreasing the input string as needed until just a proper double number is left.
				// eg. with input "2mm", 1st iteration = "2mm", 2nd iteration = "2m", 3rd iteration = "2"
				CharSequence  v = valStr.subSequence(0, m);
				ParsePosition pos = new ParsePosition(0);
				StringBuilder parsedText = new StringBuilder(); // extract parsed text of value to get unit string
				double val;
				try
				{
					val = parseDouble(v, numFormatLocale, parsedText, pos);
				}
				catch (ParseException e)
				{
					// Keeps the first failure, which is the one for the whole token, so the user
					// sees an error about what they typed.
					if (caughtExc == null)
						caughtExc = e;
					continue;
				}

				// We got here; must have parsed the value string to the end of which might be the optional unit
				int offset = v.length() - parsedText.length(); // in case v had to be reduced though beginning section
				// offset counts the characters that stripping removed. For "+2mm", the prefix "+2"
				// parses as "2" (offset 1, pos 1), so the unit starts at index 2: "mm".
				CharSequence u = valStr.subSequence(pos.getIndex() + offset, valStr.length());
				if (u.length() == 0)
				{
					// No unit specified
					return new UnitDouble(val, defUnit); // assume default unit
				}
				else
				{
					// Parse the unit string
					Unit unit = parseUnit(u, defUnit);
					return new UnitDouble(val, unit);
				}
			}

			// Could only parse user input with exception
			assert (caughtExc != null); // debug purposes only
			if (caughtExc != null)  // release behavior
				throw caughtExc;
			else
				throw new ParseException("", 0);
		}
		else
		{
			// Tokens after the second are ignored.
			String valStr = tok.nextToken();
			String unitName = tok.nextToken();
			return parseUnitDouble(valStr, unitName, defUnit, numFormatLocale);
		}
	}

	//-----------------------------------------------------------------------------------------
	private static UnitDouble parseUnitDouble(CharSequence val, CharSequence unit, Unit defUnit, 
											  Locale numFormatLocale) throws ParseException
	{
		double v = parseDouble(val, numFormatLocale);
		Unit u = parseUnit(unit, defUnit);
		return new UnitDouble(v, u);
	}

	//-----------------------------------------------------------------------------------------
	private static Unit parseUnit(CharSequence unitName, Unit defUnit) throws ParseException
	{
		try 
		{
			return tryParseUnit(unitName, defUnit);
		}
		catch (ParseException e) 
		{
			// Deal with users typing in C | F | R in place of °C | °F | °R
			unitName = replaceTemp(unitName);
		
			if (unitName == null)
				throw e;
		
			try 
			{ 
				return tryParseUnit(unitName, defUnit); 
			}
			catch (ParseException ignored) 
			{ 
				throw e; // Throw original exception
			}
		}
	}

	//-----------------------------------------------------------------------------------------
	private static CharSequence replaceTemp(CharSequence unitName)
	{
		// Stays null unless a C, F or R lacks a preceding '°'. A null return tells parseUnit there
		// is nothing to retry.
		StringBuilder sb = null; // Optimistic: hopefully this won't be needed

		for (int m = 0; m < unitName.length(); ++m)
		{	// Don't know how long the parsed unit string will be until it's parsed
			char c = unitName.charAt(m);
			// Every such capital letter is prefixed, e.g. "F" -> "°F". "°F" is left alone and
			// returns null.
			if (((c == 'F') || (c == 'C') || (c == 'R')) && 
				(((m == 0) || (unitName.charAt(m - 1) != '°'))))
			{	// Need a new buffer now because we've encountered F, C or R, 
				// and the preceding character is not '°'				
				if (sb == null)
				{
					sb = new StringBuilder();
					sb.append(unitName, 0, m); // everything up to now
				}
				sb.append('°');
				sb.append(c);
			}
			else
			{
				if (sb != null) // Already using the buffer?
					sb.append(c);
			}
		}
		
		return sb;
	}

	//-----------------------------------------------------------------------------------------
	private static Unit tryParseUnit(CharSequence unitName, Unit defUnit) throws ParseException
	{
		try 
		{
			Unit u = Unit.valueOf(unitName);
			if ((defUnit != null) && !UnitDouble.areCompatible(u, defUnit))
			{	// u must be compatible with defUnit
				String msg = String.format(Intl.intl("Invalid unit: \"%1$s\" is incompatible with \"%2$s\"."),
						                   unitName, defUnit.toString());
				throw new ParseException(msg, 0);
			}

			return u;
		} 
		catch (ParseException e)
		{
			// Rethrown as is, so the incompatibility message is not replaced by the generic one
			// below.
			throw e;
		} 
		catch (Throwable e)
		{
			String txt = String.format(Intl.intl("Unrecognized unit: %s"), unitName);
			throw new ParseException(txt, 0);
		}
	}

	/** Default place to look up "user friendly" unit displays. Eg. ft -> ' and in -> ". */
	private static final Map<Unit, String> s_unitDisplays;
	static
	{	s_unitDisplays = new HashMap<>();
		s_unitDisplays.put(NonSI.FOOT, "'");
		s_unitDisplays.put(NonSI.INCH, "\"");
	}



	public static String format(UnitDouble val)
	{
		return format(val, NUM_DISPLAY_SIG_DIGS);
	}

	public static String format(UnitDouble val, int maxPrecision)
	{
		return format(val.getValueNoUnit(), val.getUnit(), maxPrecision);
	}

	public static String format(UnitDouble val, Unit displayUnit)
	{
		return format(val, displayUnit, Global.NUM_DISPLAY_SIG_DIGS);
	}

	public static String format(UnitDouble val, Unit displayUnit, int maxPrecision)
	{
		// Falls back to the value in its own unit when the units are incompatible or the
		// conversion fails.
		if (val.isCompatible(displayUnit))
		{
			try
			{
				UnitDouble cval = val.convert(displayUnit);
				return format(cval, maxPrecision);
			}
			catch (ConversionException e)
			{
				TeciLogging.log(LOGGER, e);
				// fall through
			}
		}

		return format(val, maxPrecision);
	}
	private final static Logger LOGGER = Logger.getLogger(Global.class.getSimpleName());

	public static String format(UnitDouble v, IUnitSrc unitType)
	{
		return format(v.getValueNoUnit(), v.getUnit(), unitType.getUnit());
	}

	public static String format(double v, Unit from, Unit to)
	{
		// Converts from 'from' into 'to', then labels the result with 'to'.
		return format(UnitDouble.convert(v, from, to), to);
	}

	public static String format(double val, Unit unit)
	{
		return format(val, unit, Global.NUM_DISPLAY_SIG_DIGS);
	}

	public static String format(double val, Unit unit, int precision)
	{
		String valStr  = 
			format(val, precision);


		// A null unit, or one whose name is empty, yields the bare number with no trailing space.
		String unitStr = unit != null ? unit.toString() : "";

		if (unitStr.isEmpty())
			return valStr;
		else
		{
			StringBuilder result = new StringBuilder(valStr);
			result.append(' ');
			result.append(unitStr);

			return result.toString();
		}
	}
}
