package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import melvotra.Intl;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;

/** Helpers for building and running the application's Swing user interface.
 */
public class guiUtil
{
	/** validate options (see {@link guiPanel#setValidateOptions}): never validate the component */
	public static final int VALIDATE_NEVER = 1;
	/** validate options: validate the component even when it is hidden */
	public static final int VALIDATE_HIDDEN = 2;
	/** validate options: validate the component even when it is disabled */
	public static final int VALIDATE_DISABLED = 4;

	/** UI key of the colour of links in html labels (see {@link ThemeChooserMenu#updateUIKeys}) */
	public static final String KEY_LINK_COLOR = "Component.linkColor";

	/** @return the window of the component, or the component itself if it is a window */
	public static Window getWindow(Component c) {
		return c instanceof Window ? (Window)c : SwingUtilities.getWindowAncestor(c);
	}

	/** @return the wait cursor manager of the window holding the component, null if it has none */
	public static WaitCursorMgr getWaitMgr(Component c) {
		Container root = c instanceof RootPaneContainer ? (Container)c
			: SwingUtilities.getAncestorOfClass(RootPaneContainer.class, c);
		return root == null ? null : new WaitCursorMgr(root);
	}

	/** Groups components so that they can be enabled or shown together. */
	public static <T extends Component> ComponentGroup2<T> group(Collection<T> components) {
		return new ComponentGroup2<>(components);
	}

	/** Groups buttons so that only one of them is selected at a time. */
	public static ButtonGroup group(AbstractButton[] buttons) {
		ButtonGroup group = new ButtonGroup();
		Arrays.stream(buttons).forEach(group::add);
		return group;
	}

	/** Whether a panel's validation should check the given child, given the child's validate options. */
	public static boolean shouldValidateChild(Component c, int options) {
		return (options & VALIDATE_NEVER) == 0
			&& (c.isVisible() || (options & VALIDATE_HIDDEN) != 0)
			&& (c.isEnabled() || (options & VALIDATE_DISABLED) != 0);
	}

	/** A label with a tool tip (none if the tip is empty). */
	public static guiLabel lbl(String text, String tooltip) {
		guiLabel lbl = new guiLabel(text);
		if(tooltip != null && !tooltip.isEmpty()) {
			lbl.setToolTipText(tooltip);
		}
		return lbl;
	}

	/** A label for a property: its name, which may span several lines, and its description as tool tip. */
	public static JLabel lblProp(String name, String desc) {
		return lbl("<html>" + escapeHTML(name).replaceAll("\\R", "<br>") + "</html>", desc);
	}

	/** @return the text with the html special characters escaped */
	public static String escapeHTML(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for(char ch : text.toCharArray()) {
			switch(ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** @return the text as an html label: escaped, its line breaks kept; html text is returned as is */
	public static String encodeToHtmlLabel(String text) {
		if(text == null || text.isEmpty() || text.regionMatches(true, 0, "<html>", 0, 6)) {
			return text;
		}
		return "<html>" + escapeHTML(text).replaceAll("\\R", "<br>") + "</html>";
	}

	/** @return the name to show and the description as html tool tip (null if empty) */
	public static Pair<String, String> encodeToHtmlLabel(String name, String desc) {
		return new Pair<>(name, desc == null || desc.isEmpty() ? null : encodeToHtmlLabel(desc));
	}

	/** @return the text cut (with "...") to fit in the given width, in pixels */
	public static String shorten(String text, int maxWidth, FontMetrics fm) {
		if(text == null || fm.stringWidth(text) <= maxWidth) {
			return text;
		}
		final String ellipsis = "...";
		int len = text.length();
		while(len > 0 && fm.stringWidth(text.substring(0, len) + ellipsis) > maxWidth) {
			len--;
		}
		return text.substring(0, len) + ellipsis;
	}

	/** A read-only html text that looks like a label; clicking one of its links calls onClick. */
	public static JEditorPane getHtmlLabel(String html, Consumer<HyperlinkEvent> onClick) {
		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.setBorder(null);
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		pane.setFont(UIManager.getFont("Label.font"));
		Color link = UIManager.getColor(KEY_LINK_COLOR);
		if(link != null && pane.getDocument() instanceof HTMLDocument) {
			((HTMLDocument)pane.getDocument()).getStyleSheet().addRule(
				String.format("a { color: #%06x; }", link.getRGB() & 0xffffff));
		}
		pane.addHyperlinkListener(e -> {
			if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				onClick.accept(e);
			}
		});
		return pane;
	}

	/** @return the first of the named fonts that can show the test text, else the last one */
	public static Font getFontFromStack(String testText, int style, int size, String... names) {
		Set<String> installed = Set.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		for(String name : names) {
			if(installed.contains(name)) {
				Font font = new Font(name, style, size);
				if(font.canDisplayUpTo(testText) == -1) {
					return font;
				}
			}
		}
		return new Font(names[names.length - 1], style, size);
	}

	/** @return the icon of the given name from the application's graphics, null if there is none */
	public static ImageIcon loadTeciIcon(String name) {
		URL url = guiUtil.class.getResource("graphics/" + name);
		return url == null ? null : new ImageIcon(url);
	}

	/** Shows an error message with the cause's message below it. */
	public static void showError(Window parent, String title, String message, Throwable cause) {
		String detail = cause == null || cause.getLocalizedMessage() == null ? "" : "\n" + cause.getLocalizedMessage();
		JOptionPane.showMessageDialog(parent, message + detail, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Shows a message with a "Do not show this message again" box; if the user ticks it, doNotShowAgain runs. */
	public static void showMessageDialogWithDoNotShowAgainOption(Window parent, String message, String title,
		int messageType, Runnable doNotShowAgain)
	{
		JCheckBox dontShow = new JCheckBox(Intl.intl("Do not show this message again"));
		JOptionPane.showMessageDialog(parent, new Object[] {message, dontShow}, title, messageType);
		if(dontShow.isSelected()) {
			doNotShowAgain.run();
		}
	}

	/** A combo box of the values, each shown by the text and tool tip the formatter gives. */
	public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> formatter, T[] values) {
		return newCombo(formatter, Arrays.asList(values));
	}

	/** A combo box of the values, each shown by the text and tool tip the formatter gives. */
	public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> formatter, Collection<? extends T> values) {
		guiComboBox<T> combo = new guiComboBox<>(values);
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Pair<String, String> text = formatter.apply((T)value);
				setText(text.v1);
				setToolTipText(text.v2);
				return this;
			}
		});
		return combo;
	}

	/** A combo box of labeled values, shown by their name with their description as tool tip. */
	public static <T extends ILabeled> guiComboBox<T> newLabeledCombo(T[] values) {
		return newCombo(v -> new Pair<>(v.getName(), v.getDescription()), values);
	}

	/** Shows the preference's value in the check box; if onlyIfDefined, only when the preference is set. */
	public static void loadPref(IPropertySet props, boolean onlyIfDefined, JCheckBox box, IPropertySet.Prop<Boolean> prop) {
		if(!onlyIfDefined || props.isDefined(prop)) {
			box.setSelected(props.get(prop));
		}
	}

	/** Shows the preference's value in the field; if onlyIfDefined, only when the preference is set. */
	public static <T> void loadPref(IPropertySet props, boolean onlyIfDefined, ValueField<T> field, IPropertySet.Prop<T> prop) {
		if(!onlyIfDefined || props.isDefined(prop)) {
			field.setValue(props.get(prop));
		}
	}

	/** Selects the item the preference's value converts to; if onlyIfDefined, only when the preference is set. */
	public static <T, V> void loadPref(IPropertySet props, boolean onlyIfDefined, guiComboBox<V> combo,
		IPropertySet.Prop<T> prop, Function<? super T, ? extends V> toItem)
	{
		if(!onlyIfDefined || props.isDefined(prop)) {
			combo.setSelectedItem(toItem.apply(props.get(prop)));
		}
	}

	/** Takes the listeners off (through get and remove) until the returned stripper's restore puts them back. */
	public static <L> IListenerStripper stripListeners(Consumer<L> add, Supplier<L[]> get, Consumer<L> remove) {
		List<L> listeners = List.of(get.get());
		listeners.forEach(remove);
		return () -> listeners.forEach(add);
	}
}
