package melvotra.gui;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.View;

/** A label showing HTML text, with links the user can click, wrapped at a given width.
 * By default a clicked link opens as a web page; hyperlink listeners can handle links instead.
 */
public class HTMLLabel extends JEditorPane
{
	private static final long serialVersionUID = 1L;
	private int d_width;
	private boolean d_wrap = false;
	private boolean d_openLinks = true;

	/**
	 * @param html the text (HTML, with or without the html tags)
	 * @param width the width at which the text wraps
	 */
	public HTMLLabel(String html, int width) {
		super("text/html", "");
		d_width = width;
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setBorder(null);
		putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		setFont(UIManager.getFont("Label.font"));
		setText(html);
		addHyperlinkListener(e -> {
			if(d_openLinks && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if(d_wrap && getPreferredSize().height != getHeight()) {
					revalidate();
				}
			}
		});
	}

	/** Sets the width at which the text wraps, and the preferred width. */
	public void setPreferredWidth(int width) {
		d_width = width;
		revalidate();
	}

	/** If enabled, the text wraps at the width the label is given by its layout. */
	public void setWrapEnabled(boolean wrap) {
		d_wrap = wrap;
		revalidate();
	}

	/** Sets whether clicked links are opened in the web browser. */
	public void setOpenLinksAsWebpages(boolean open) {
		d_openLinks = open;
	}

	@Override
	public Dimension getPreferredSize() {
		if(isPreferredSizeSet() || getUI() == null) {
			return super.getPreferredSize();
		}
		final View root = getUI().getRootView(this);
		final int natural = (int)Math.ceil(root.getPreferredSpan(View.X_AXIS));
		final int prefW = Math.min(natural, d_width);
		final int layoutW = d_wrap && getWidth() > 0 ? getWidth() : prefW;
		root.setSize(Math.max(1, layoutW), Integer.MAX_VALUE);
		final int h = (int)Math.ceil(root.getPreferredSpan(View.Y_AXIS));
		return new Dimension(prefW, h);
	}
}
