package melvotra.gui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.Intl;

/** A text field holding a whole number; an empty or non-numeric entry fails validation.
 */
public class guiIntField extends JTextField implements Modifiable, Validateable
{
	private static final long serialVersionUID = 1L;
	private boolean d_modified = false;

	public guiIntField(int value) {
		super(Integer.toString(value));
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				d_modified = true;
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				d_modified = true;
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/** @return the number entered, or null if the text is not a whole number */
	public Integer getValue() {
		try {
			return Integer.valueOf(getText().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(getValue() != null) {
			return true;
		}
		if(showWarn) {
			requestFocusInWindow();
			guiDialog.showInvalidEntryMessage(this, getText().isBlank() ? Intl.intl("Please enter a value.")
					: String.format(Intl.intl("\"%s\" is not a whole number."), getText().trim()));
		}
		return false;
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
