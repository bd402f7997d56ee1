package melvotra.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

/** A typed {@link Format}: subclasses convert between text and values of type T.
 * The whole text is parsed at once.
 * @param <T> the type of the values
 */
public abstract class AFormat<T> extends Format
{
	private static final long serialVersionUID = 1L;

	/** Converts the text to a value.
	 * @throws ParseException if the text is not a valid value
	 */
	protected abstract T parse(String text) throws ParseException;

	/** Converts the value to text. */
	protected abstract String toString(T val);

	@Override
	@SuppressWarnings("unchecked")
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if(obj != null) {
			toAppendTo.append(toString((T)obj));
		}
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		try {
			final T val = parse(source.substring(pos.getIndex()));
			pos.setIndex(source.length());
			return val;
		}
		catch(ParseException e) {
			pos.setErrorIndex(pos.getIndex() + Math.max(0, e.getErrorOffset()));
			return null;
		}
	}
}
