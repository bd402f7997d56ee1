package melvotra.license3;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The coloured strip across the top of the licensing dialogs: product title, a subtitle below it
 * (left out if empty) and an optional logo at the right.
 */
public class TopBanner extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param title product name and version
	 * @param subtitle second line, may be empty
	 * @param background banner colour
	 * @param logo logo at the right, may be null
	 */
	public TopBanner(String title, String subtitle, Color background, Icon logo) {
		super(new MigLayout("insets 12 24 12 12, gap 0, fillx", "[grow][]"));
		setBackground(background);
		// dark text on a light banner, light text on a dark one
		Color text = (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000 < 128
				? Color.WHITE : Color.BLACK;
		JLabel titleLbl = new JLabel(title);
		titleLbl.setFont(titleLbl.getFont().deriveFont(Font.BOLD, titleLbl.getFont().getSize2D() * 1.6f));
		titleLbl.setForeground(text);
		add(titleLbl, "growx");
		if (logo != null)
			add(new JLabel(logo), "spany 2, aligny center");
		if (subtitle != null && !subtitle.isEmpty()) {
			JLabel subLbl = new JLabel(subtitle);
			subLbl.setForeground(text);
			add(subLbl, "newline, growx");
		}
	}
}
