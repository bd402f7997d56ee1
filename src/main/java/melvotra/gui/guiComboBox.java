package melvotra.gui;

import java.util.Collection;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** The application's combo box: typed selection and whole-list replacement.
 * @param <T> the type of the items
 */
public class guiComboBox<T> extends JComboBox<T>
{
	private static final long serialVersionUID = 1L;

	public guiComboBox() {
		super();
	}

	public guiComboBox(T[] items) {
		super(items);
	}

	public guiComboBox(Collection<? extends T> items) {
		super(new Vector<T>(items));
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		return (T)super.getSelectedItem();
	}

	/** Adds an item at the end of the list, leaving the selection as it is (adding to an empty list selects nothing). */
	public void add(T item) {
		((DefaultComboBoxModel<T>)getModel()).insertElementAt(item, getItemCount());
	}

	/** Replaces the items by the given ones; nothing is selected afterwards. */
	public void setItems(Collection<? extends T> items) {
		final DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>(new Vector<T>(items));
		model.setSelectedItem(null);
		setModel(model);
	}
}
