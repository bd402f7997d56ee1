package melvotra.gui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A text field that knows whether its text was changed.
 */
public class guiTextField extends JTextField implements Modifiable
{
	private static final long serialVersionUID = 1L;
	private boolean d_modified = false;

	public guiTextField() {
		this("");
	}

	public guiTextField(String text) {
		super(text);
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

	/** @return the text */
	public String getValue() {
		return getText();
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
