package melvotra.gui;

import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import melvotra.util.ValueRange;

/** A field holding a value of type T, which must lie within a range. Values may be shown by an
 * alias (e.g. "max"), which the user may also type. Empty text is a null value only if nulls are allowed.
 * @param <T> the type of the value
 */
public class ValueField<T> extends guiFormattedFld
{
	private static final long serialVersionUID = 1L;

	private final ValueRange<T> d_range;
	private final Map<String, T> d_aliases = new HashMap<>();
	private boolean d_nullAllowed = false;

	public ValueField(Format format, T value) {
		this(format, value, ValueRange.unbounded());
	}

	public ValueField(Format format, T value, ValueRange<T> range) {
		super(format, value);
		d_range = range;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getValue() {
		return (T)super.getValue();
	}

	public void setNullAllowed(boolean allowed) {
		d_nullAllowed = allowed;
	}

	/** Shows the value as the given text, and reads the text (in any case) as the value. */
	public void alias(T value, String alias) {
		d_aliases.put(alias, value);
		setValue(getValue());
	}

	public void addValueListener(String property, PropertyChangeListener listener) {
		addPropertyChangeListener(property, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object parse(String text) throws ParseException {
		final String trimmed = text.trim();
		if(trimmed.isEmpty()) {
			if(d_nullAllowed) {
				return null;
			}
			throw new ParseException(text, 0);
		}
		T val = null;
		boolean aliased = false;
		for(Map.Entry<String, T> e : d_aliases.entrySet()) {
			if(e.getKey().equalsIgnoreCase(trimmed)) {
				val = e.getValue();
				aliased = true;
			}
		}
		if(!aliased) {
			val = (T)super.parse(trimmed);
		}
		if(!d_range.contains(val)) {
			throw new ParseException(text, 0);
		}
		return val;
	}

	@Override
	protected String format(Object value) {
		if(d_aliases != null) {
			for(Map.Entry<String, T> e : d_aliases.entrySet()) {
				if(Objects.equals(e.getValue(), value)) {
					return e.getKey();
				}
			}
		}
		return super.format(value);
	}
}
