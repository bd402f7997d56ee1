package melvotra.gui;

import java.awt.Component;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import melvotra.Intl;

/** A combo box of items shown by a label function, where typing selects the first item whose label
 * contains the typed text (letters typed in quick succession add up). The items are fetched again from
 * their source each time the list is opened.
 *
 * @param <T> item type
 */
public class SearchableComboBox<T> extends JComboBox<T>
{
	private static final long serialVersionUID = 1L;
	private static final long TYPING_PAUSE_MS = 1000;

	private final Supplier<? extends Stream<? extends T>> d_items;
	private final Function<? super T, String> d_label;

	/**
	 * @param items source of the items; the first is selected
	 * @param label text shown for an item
	 */
	public SearchableComboBox(Supplier<? extends Stream<? extends T>> items, Function<? super T, String> label) {
		super(new DefaultComboBoxModel<>());
		d_items = items;
		d_label = label;
		reload();
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, value == null ? "" : d_label.apply((T)value), index, isSelected, cellHasFocus);
			}
		});
		setKeySelectionManager(new SearchKeys());
		setToolTipText(Intl.intl("Type to search"));
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				reload();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	/** Fetches the items again, keeping the selected one if it is still there. */
	private void reload() {
		final T selected = getSelectedItem();
		final DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
		d_items.get().forEachOrdered(model::addElement);
		if(selected != null && model.getIndexOf(selected) >= 0) {
			model.setSelectedItem(selected);
		}
		setModel(model);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		return (T)super.getSelectedItem();
	}

	private class SearchKeys implements KeySelectionManager
	{
		private String d_typed = "";
		private long d_lastKeyTime = 0;

		@SuppressWarnings("unchecked")
		@Override
		public int selectionForKey(char key, ComboBoxModel<?> model) {
			final long now = System.currentTimeMillis();
			d_typed = (now - d_lastKeyTime > TYPING_PAUSE_MS ? "" : d_typed) + Character.toLowerCase(key);
			d_lastKeyTime = now;
			for(int i = 0; i < model.getSize(); i++) {
				final Object item = model.getElementAt(i);
				if(item != null && d_label.apply((T)item).toLowerCase(Locale.ROOT).contains(d_typed)) {
					return i;
				}
			}
			return -1;
		}
	}
}
