package melvotra.gui;

import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import melvotra.Intl;

/** A text field holding a value, shown and read through a {@link Format}. The value is
 * committed as soon as the text is valid; its changes are fired as {@link #VAL_CHANGE} property changes.
 */
public class guiFormattedFld
	extends JFormattedTextField
	implements Modifiable, Validateable
{
	private static final long serialVersionUID = 1L;

	/** name of the property change fired when the value changes */
	public static final String VAL_CHANGE = "value";

	private final Format d_format;
	private boolean d_modified = false;

	/** Converts between the text and the value through the field's parse and format. */
	private class FieldFormatter extends DefaultFormatter {
		private static final long serialVersionUID = 1L;

		FieldFormatter() {
			setCommitsOnValidEdit(true);
			setOverwriteMode(false);
		}

		@Override
		public Object stringToValue(String text) throws ParseException {
			return parse(text);
		}

		@Override
		public String valueToString(Object value) {
			return format(value);
		}
	}

	/**
	 * @param format converts between text and values
	 * @param value the initial value (may be null)
	 */
	public guiFormattedFld(Format format, Object value) {
		d_format = format;
		setFormatterFactory(new DefaultFormatterFactory(new FieldFormatter()));
		setValue(value);
		addValueChangeListener(e -> d_modified = true);
	}

	/** Reads a value from the text.
	 * @throws ParseException if the whole text is not a valid value
	 */
	protected Object parse(String text) throws ParseException {
		final ParsePosition pos = new ParsePosition(0);
		final Object val = d_format.parseObject(text, pos);
		if(val == null || pos.getIndex() != text.length()) {
			throw new ParseException(text, Math.max(pos.getErrorIndex(), 0));
		}
		return val;
	}

	/** Writes the value as text. */
	protected String format(Object value) {
		return value == null ? "" : d_format.format(value);
	}

	public void addValueChangeListener(PropertyChangeListener listener) {
		addPropertyChangeListener(VAL_CHANGE, listener);
	}

	public void removeValueChangeListener(PropertyChangeListener listener) {
		removePropertyChangeListener(VAL_CHANGE, listener);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}

	/** Valid when the text is a valid value; otherwise the user is warned and, if allowed,
	 * the text goes back to the last valid value.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		try {
			parse(getText());
			return true;
		}
		catch(ParseException e) {
			if(showWarn) {
				JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
					String.format(Intl.intl("\"%s\" is not a valid value."), getText()),
					Intl.intl("Invalid Value"), JOptionPane.WARNING_MESSAGE);
			}
			if(allowModify) {
				setValue(getValue());
			}
			return false;
		}
	}
}
