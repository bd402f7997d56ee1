package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** Collects the change events of a panel's components (fields, tables, buttons, combo boxes and
 * nested panels) and passes each on to the panel's observers, with the changed source as argument.
 */
@SuppressWarnings("deprecation")
public class Comm
	extends Observable
	implements ActionListener, DocumentListener, TableModelListener, PropertyChangeListener, Observer
{
	/** Tells the observers that the source changed. */
	public void touch(Object source) {
		setChanged();
		notifyObservers(source);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		touch(e.getSource());
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		touch(e.getDocument());
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		touch(e.getDocument());
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		touch(e.getDocument());
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		touch(e.getSource());
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		touch(evt.getSource());
	}

	@Override
	public void update(Observable o, Object arg) {
		touch(arg);
	}
}
