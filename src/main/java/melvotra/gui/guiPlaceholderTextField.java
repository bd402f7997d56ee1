package melvotra.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.UIManager;

/** A text field that shows a grey hint (placeholder) while it is empty.
 */
public class guiPlaceholderTextField extends guiTextField
{
	private static final long serialVersionUID = 1L;
	private String d_placeholder;

	public guiPlaceholderTextField(String placeholder) {
		d_placeholder = placeholder;
	}

	public String getPlaceholder() {
		return d_placeholder;
	}

	public void setPlaceholder(String placeholder) {
		d_placeholder = placeholder;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if(d_placeholder == null || !getText().isEmpty()) {
			return;
		}
		final Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(UIManager.getColor("TextField.inactiveForeground") != null
			? UIManager.getColor("TextField.inactiveForeground") : getDisabledTextColor());
		g2.setFont(getFont());
		final Insets in = getInsets();
		final int base = in.top + (getHeight() - in.top - in.bottom - g2.getFontMetrics().getHeight()) / 2
			+ g2.getFontMetrics().getAscent();
		g2.drawString(d_placeholder, in.left, base);
		g2.dispose();
	}
}
