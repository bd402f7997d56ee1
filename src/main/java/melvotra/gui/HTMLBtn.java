package melvotra.gui;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JButton;

/** A button drawn as a hyperlink: its text (an HTML fragment) is shown underlined in the link colour.
 */
public class HTMLBtn extends JButton
{
	private static final long serialVersionUID = 1L;

	public HTMLBtn(String text) {
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setMargin(new Insets(0, 0, 0, 0));
		setHorizontalAlignment(LEFT);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setText(text);
	}

	/** Sets the link text.
	 * @param text an HTML fragment (without the html tags), or empty for no link
	 */
	@Override
	public void setText(String text) {
		super.setText(text == null || text.isEmpty() ? "" : "<html><a href=\"#\">" + text + "</a></html>");
	}
}
