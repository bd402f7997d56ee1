package melvotra.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/** A section title followed by a horizontal line filling the rest of the row.
 */
public class TitleSeparator extends JPanel
{
	private static final long serialVersionUID = 1L;

	public TitleSeparator(String title) {
		super(new MigLayout("insets 0, gap 6, fillx", "[][grow]"));
		setOpaque(false);
		add(new JLabel(title));
		add(new JSeparator(), "growx, aligny center");
	}
}
