/*
 * Stores properties as strings and converts them on read and write through the per-type parsers
 * and formatters of TextProps. Reads go from get into getOpt, which looks the key up with
 * getProperty, so defaults are consulted. It falls back to the property's default when the key is
 * absent, when no parser exists or when parsing throws. getSystemOverLocal lets a system property
 * with the same key take precedence. Writes format the value to a string and remove the key when
 * that string is null.
 */
package melvotra.util;

import java.awt.Color;
import java.text.ParseException;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Logger;

import melvotra.io.TeciLogging;
import melvotra.units.UnitDouble;

/**
 * Properties which make getting non-string values easier
 */
public class TeciProps extends Properties implements IPropertySet {
	private final static long serialVersionUID = 1627570311014649849L;
	private final static Logger LOGGER = Logger.getLogger(TeciProps.class.getSimpleName());

	public TeciProps() {
		super();
	}

	public TeciProps(final Properties defaults) {
		super(defaults);
	}

	/**
	 * 
	 * @param props
	 * @return true if each property in props is also in this set, and those properties have the same string values
	 */
	public boolean partialEquals(Properties props) {
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			// Uses Hashtable get, so this set's defaults are not consulted, and the defaults of
			// props are not iterated.
			final Object thisVal = get(entry.getKey());
			if (!Objects.equals(thisVal, entry.getValue()))
				return false;
		}
		return true;
	}

	@Override
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		// containsKey ignores the defaults, unlike the getProperty call in getOpt.
		return containsKey(prop.key);
	}
	
	protected <T> T get(String prop, T dval, Class<T> type) {
		// Builds a property from the key, type and default with an empty marker array, so the
		// string-keyed getters share the typed path.
		return get(TypedProps.newProp(prop, type, dval, new Object[0]));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		// Only a TypedProp carries the type needed to look up a parser.
		assert(prop instanceof TypedProp);
		return get((TypedProp<T>)prop);
	}
	
	/**
	 * Gets and parses a property. If parsing is unsupported, the default value is returned
	 * @param <T>
	 * @param prop
	 * @return
	 */
	public <T> T get(final TypedProp<T> prop) {
		return get(prop, TextProps.getParser(prop));
	}
	
	public <T> T get(final IPropertySet.Prop<T> prop, final TextProps.IParser<T> parser) {
		return getOpt(prop, parser).orElse(prop.defVal);
	}
	
	/**
	 * Any Throwable from the parser, NumberFormatException included, is logged and reported as
	 * unsupported rather than thrown.
	 */
	public <T> PropValue<T> getOpt(final IPropertySet.Prop<T> prop, final TextProps.IParser<T> parser) {
		String sval = getProperty((String)prop.key);
        if (sval == null) {
            return PropValue.unsupported();
        } else {
            if (parser == null) {
                return PropValue.unsupported();
            } else {
                try {
                    return PropValue.of(parser.parse(sval));
                } catch (Throwable t) {
                    TeciLogging.log(LOGGER, t);
                    return PropValue.unsupported();
                }
            }
        }
	}
	
	public <T> T getSystemOverLocal(TypedProp<T> prop) {
		return getSystemOverLocalOpt(prop).orElse(prop.defVal);
	}
	
	public <T> PropValue<T> getSystemOverLocalOpt(TypedProp<T> prop) {
		// A Function cannot throw checked exceptions, so the ParseException is wrapped and
		// rethrown.
		Function<String, T> parser = (s) -> {
			try {
				return TextProps.<T>getParser(prop).parse(s);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		};
		// A system property that is present wins; otherwise the local value is parsed as in
		// getOpt.
		final PropValue<T> systemVal = theUtil.getSystemPropOpt(prop.key.toString(), parser);
		if (systemVal.isPresent())
			return systemVal;
		return getOpt(prop, TextProps.<T>getParser(prop));
	}

	/**
	 * Parses a constant from an enum. If the value is not the name of a constant, prop.defVal is used, or null if
	 * prop.defVal is null
	 * @return an enum constant which can be null
	 */
	public <T extends Enum<T>> T getEnum(final IPropertySet.Prop<String> prop, final Class<T> type) {
		// Read as a string property, so a missing key yields its default, and a null default
		// yields null.
		final String sval = get(prop);
		if (sval == null)
			return null;
		try {
			return Enum.valueOf(type, sval);
		} catch (IllegalArgumentException t) {
			TeciLogging.log(LOGGER, t);
			if (prop.defVal == null)
				return null;
			// The default goes through the same conversion, so a default that is not a constant
			// name throws IllegalArgumentException here.
			return Enum.valueOf(type, prop.defVal);
		}
	}
	
	public boolean getBoolean(final String prop, final boolean dval) { return get(prop, dval, Boolean.class); }
	public boolean getBoolean(final IPropertySet.Prop<Boolean> prop) { return get(prop); }
	public int getInt(final String prop, final int dval) { return get(prop, dval, Integer.class); }
	public int getInt(final IPropertySet.Prop<Integer> prop) { return get(prop); }
	public long getLong(final String prop, final long dval) { return get(prop, dval, Long.class); }
	public long getLong(final IPropertySet.Prop<Long> prop) { return get(prop); }
	public float getFloat(final String prop, final float dval) { return get(prop, dval, Float.class); }
	public float getFloat(final IPropertySet.Prop<Float> prop) { return get(prop); }
	public double getDouble(final String prop, final double dval) { return get(prop, dval, Double.class); }
	public double getDouble(final IPropertySet.Prop<Double> prop) { return get(prop); }
	public String getString(final String prop, final String dval) { return get(prop, dval, String.class); }
	public String getString(final IPropertySet.Prop<String> prop) { return get(prop); }
	public UnitDouble getUnitDouble(final IPropertySet.Prop<UnitDouble> prop) { return get(prop); }
	public UnitDouble getUnitDouble(final String key, final UnitDouble defVal) { return get(key, defVal, UnitDouble.class); }
	public Color getColor(final IPropertySet.Prop<Color> prop) { return get(prop); }
	public Color getColor(final String key, final Color defVal) { return get(key, defVal, Color.class); }
	
	@Override
	public <T> void set(final IPropertySet.Prop<T> prop, final T val) {
		// Only a TypedProp value is formatted by its type; any other value is stored with
		// toString.
		if (prop instanceof TypedProp)
			set((TypedProp<T>) prop, val);
		else
			set(prop.key.toString(), val);
	}
	public <T> void set(final TypedProp<T> prop, final T val) {
		set(prop, val, TextProps.getFormatter(prop));
	}
	
	public <T> void set(final IPropertySet.Prop<T> prop, final T val, final Function<T, String> formatter) {
		String sval = formatter.apply(val);
		// A formatter that returns null, as the default formatter does for a null value, removes
		// the key instead of storing it.
		if (sval == null)
			remove(prop.key.toString());
		else
			setProperty(prop.key.toString(), sval);
	}
	
	public void set(String prop, Object val) {
		if (val == null)
			remove(prop);
		else
			setProperty(prop, val.toString());
	}

	@Override
	public <T> void remove(IPropertySet.Prop<T> prop) {
		remove(prop.key);
	}

	
	/**
	 * Shares its simple name with IPropertySet.Prop, which is why this class names that type in
	 * full.
	 */
	@Deprecated
	public static class Prop {}
}
