/*
 * Maps a property's value class to a string parser and a string formatter for TeciProps. Parsers
 * come from a fixed table keyed by exact class, and getParser returns null for any other class,
 * which TeciProps treats as unsupported. Formatters encode Color through ColorScheme and use
 * toString for everything else.
 */
package melvotra.util;

import java.awt.Color;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import melvotra.gui.colorscheme.ColorScheme;
import melvotra.units.UnitDouble;

public class TextProps {
	public static <T> IParser<T> getParser(TypedProp<T> prop) {
	    return getParser(prop.type);
	}

    public static <T> IParser<T> getParser(Class<T> type) {
        return s_parsers.get(type);
    }
    
	public static <T> Function<T, String> getFormatter(TypedProp<T> prop) {
	    return getFormatter(prop.type);
	}
	
	public static <T> Function<T, String> getFormatter(Class<T> type) {
	    if (type == Color.class)
	        return val -> ColorScheme.encodeColor((Color)val);
	    else
	        return val -> (val == null ? null : val.toString());
	}

	public static interface IParser<T> {
		public T parse(final String value) throws ParseException;
	}
	
	/**
	 * Raw types let one map hold parsers for different value types, and each entry is cast when it
	 * is stored.
	 */
	private static final Map<Class, IParser> s_parsers = new HashMap<>();
	static {
		// Boolean.valueOf never throws: any text other than true, ignoring case, gives false.
		s_parsers.put(Boolean.class, (IParser<Object>) val -> Boolean.valueOf(val));
		s_parsers.put(Integer.class, (IParser<Object>) val -> Integer.parseInt(val));
		s_parsers.put(Long.class, (IParser<Object>) val  -> Long.parseLong(val));
		s_parsers.put(Float.class, (IParser<Object>) val -> Float.parseFloat(val));
		s_parsers.put(Double.class, (IParser<Object>) val -> Double.parseDouble(val));
		s_parsers.put(String.class, (IParser<Object>) val -> val);
		s_parsers.put(UnitDouble.class, (IParser<Object>) val -> Global.parseUnitDouble(val, null, Locale.US));	
		// Color.decode reads decimal, octal or hex integer text, such as #FF0000.
		s_parsers.put(Color.class, (IParser<Object>) val -> Color.decode(val));
	}
	
}
