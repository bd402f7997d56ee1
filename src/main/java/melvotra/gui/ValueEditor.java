package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Lets the user type the value a tool is working on (a location, an offset, an angle ...) instead of
 * clicking it. The editor has several choices of value, each a label and a field; one is current at a
 * time. Listeners hear of every valid edit, and of the commit when Enter is pressed. When attached it
 * shows over the bottom left corner of the component the tool works on.
 */
public class ValueEditor {

	public interface IListener {
		/**
		 * @param commit true if the user confirmed the value (Enter), false while editing
		 */
		void valueEditorChanged(ValueEditor editor, boolean commit);
	}

	/** A kind of value the editor can take: its label and the field editing it. */
	public static class Choice {
		public final String label;
		public final guiFormattedFld field;

		public Choice(String label, guiFormattedFld field) {
			this.label = label;
			this.field = field;
		}
	}

	private final Component d_attached;
	private final Map<String, Choice> d_choices = new LinkedHashMap<>();
	private final List<IListener> d_listeners = new ArrayList<>();
	private final JPanel d_panel = new JPanel(new BorderLayout(6, 0));
	private final JLabel d_label = new JLabel();
	private String d_current;
	private boolean d_silent = false;

	public ValueEditor(Component attached) {
		d_attached = attached;
		d_panel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
		d_panel.add(d_label, BorderLayout.WEST);
	}

	public Component getAttachedComponent() {
		return d_attached;
	}

	public void addListener(IListener listener) {
		if (!d_listeners.contains(listener))
			d_listeners.add(listener);
	}

	/** Add a choice of value under the given key; the first one added becomes current. */
	public void addChoice(String key, Choice choice) {
		d_choices.put(key, choice);
		choice.field.addValueChangeListener(e -> {
			if (key.equals(d_current))
				fire(false);
		});
		choice.field.addActionListener(e -> {
			if (key.equals(d_current))
				fire(true);
		});
		if (d_current == null)
			setValueType(key);
	}

	private void fire(boolean commit) {
		if (d_silent || d_current == null)
			return;
		for (IListener l : new ArrayList<>(d_listeners))
			l.valueEditorChanged(this, commit);
	}

	public String getCurrentValueType() {
		return d_current;
	}

	/** Make the choice of the given key current. */
	public void setValueType(String key) {
		Choice choice = d_choices.get(key);
		if (choice == null || key.equals(d_current))
			return;
		if (d_current != null)
			d_panel.remove(d_choices.get(d_current).field);
		d_current = key;
		d_label.setText(choice.label + ":");
		d_panel.add(choice.field, BorderLayout.CENTER);
		layout();
	}

	/** Value of the current choice, or null if its field holds none. */
	public Object getValue() {
		return d_current == null ? null : d_choices.get(d_current).field.getValue();
	}

	/** Show the value in the current choice, without notifying the listeners. */
	public void setValue(Object value) {
		if (d_current != null)
			setValue(d_current, value, false);
	}

	/** Show the value in the field of the given choice, notifying the listeners if asked to. */
	public void setValue(String key, Object value, boolean notify) {
		Choice choice = d_choices.get(key);
		if (choice == null)
			return;
		boolean silent = d_silent;
		d_silent = !notify;
		try {
			choice.field.setValue(value);
		} finally {
			d_silent = silent;
		}
	}

	/** Empty all fields. */
	public void clear() {
		for (String key : d_choices.keySet())
			setValue(key, null, false);
	}

	/** @return the current choice and its value, for a status bar */
	public String getStatusMessage() {
		if (d_current == null)
			return null;
		Choice choice = d_choices.get(d_current);
		return choice.label + ": " + choice.field.getText();
	}

	/** Show the editor over the attached component. */
	public void attach() {
		JRootPane root = SwingUtilities.getRootPane(d_attached);
		if (root == null)
			return;
		JLayeredPane layers = root.getLayeredPane();
		if (d_panel.getParent() != layers)
			layers.add(d_panel, JLayeredPane.POPUP_LAYER);
		layout();
	}

	public void detach() {
		Container parent = d_panel.getParent();
		if (parent != null) {
			parent.remove(d_panel);
			parent.repaint();
		}
	}

	private void layout() {
		Container parent = d_panel.getParent();
		if (parent == null)
			return;
		Dimension size = d_panel.getPreferredSize();
		size.width = Math.max(size.width, 260);
		Point p = SwingUtilities.convertPoint(d_attached, 0, d_attached.getHeight() - size.height, parent);
		d_panel.setBounds(p.x, p.y, size.width, size.height);
		d_panel.revalidate();
		parent.repaint();
	}
}
