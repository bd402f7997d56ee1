package melvotra;

import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A setting the user can give outside the preferences: as a Java system property or an environment variable
 * (the system property wins); otherwise it has its default.
 *
 * @param <T> value type
 */
public class Option<T>
{
	private static final Logger LOGGER = Logger.getLogger(Option.class.getName());

	private final String d_name;
	private final String d_envVar;
	private final String d_sysProp;
	private final T d_default;
	private final Function<String, T> d_parser;

	/**
	 * @param name name of the option, for messages
	 * @param envVar environment variable that sets it
	 * @param sysProp system property that sets it
	 * @param def value when neither is set or the text can't be parsed
	 * @param parser turns the text into a value
	 */
	public Option(String name, String envVar, String sysProp, T def, Function<String, T> parser) {
		d_name = name;
		d_envVar = envVar;
		d_sysProp = sysProp;
		d_default = def;
		d_parser = parser;
	}

	/** @return the value set by system property or environment variable, or the default */
	public T getValue() {
		String text = System.getProperty(d_sysProp);
		if (text == null)
			text = System.getenv(d_envVar);
		if (text == null || text.isBlank())
			return d_default;
		try {
			return d_parser.apply(text.trim());
		} catch (RuntimeException e) {
			LOGGER.log(Level.WARNING, String.format("Option %s: can't use \"%s\"; using %s", d_name, text, d_default));
			return d_default;
		}
	}
}
