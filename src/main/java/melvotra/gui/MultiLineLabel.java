package melvotra.gui;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/** A label whose text runs over several lines, wrapped at word boundaries by default.
 */
public class MultiLineLabel extends JTextArea
{
	private static final long serialVersionUID = 1L;

	public enum Type {
		/** Plain label text */
		PLAIN,
		/** Text the user can select and copy */
		SELECTABLE
	}

	public MultiLineLabel(String text) {
		this(text, Type.PLAIN);
	}

	public MultiLineLabel(String text, Type type) {
		super(text);
		setEditable(false);
		setOpaque(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(BorderFactory.createEmptyBorder());
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
		if(type == Type.PLAIN) {
			setFocusable(false);
			setHighlighter(null);
		}
	}
}
