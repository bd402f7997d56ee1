package melvotra.gui.colorscheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;

import javax.swing.JColorChooser;

import melvotra.gui.guiDialog;

/** A modal OK/Cancel dialog for choosing a colour.
 */
public class SimpleColorChooser extends guiDialog
{
	private static final long serialVersionUID = 1L;
	/** Option: the colour has no transparency (the chosen colour is always opaque) */
	public static final int OPT_NO_ALPHA = 1;

	private final JColorChooser d_chooser;
	private final int d_options;

	/**
	 * @param owner the parent window
	 * @param title the title
	 * @param options {@link #OPT_NO_ALPHA} to choose without transparency, else 0
	 */
	public SimpleColorChooser(Window owner, String title, int options) {
		super(owner, title, guiDialog.OK | guiDialog.CANCEL);
		d_options = options;
		d_chooser = new JColorChooser();
		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(d_chooser, BorderLayout.CENTER);
	}

	public void setColor(Color c) {
		d_chooser.setColor(c);
	}

	public Color getColor() {
		final Color c = d_chooser.getColor();
		if((d_options & OPT_NO_ALPHA) != 0 && c.getAlpha() != 255) {
			return new Color(c.getRed(), c.getGreen(), c.getBlue());
		}
		return c;
	}
}
