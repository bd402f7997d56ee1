/*
 * Presents an editor of PropValue<T> as a plain editor of T. setValue wraps the value with
 * PropValue.nullIsNonUniform and getValue unwraps it with orElse(null), so null maps both ways.
 * All other calls go straight to the wrapped editor.
 */
package melvotra.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.util.PropValue;

public class PropValueToValEditor<T> implements IValEditor<T> {

	private final Class<T> d_type;
	private final IValEditor<PropValue<T>> d_editor;

	public PropValueToValEditor(Class<T> type, IValEditor<PropValue<T>> editor) {
		d_type = type;
		d_editor = editor;
	}

	@Override
	public boolean isLive() {return d_editor.isLive();}
	@Override
	public String formatNonLiveValue() {return d_editor.formatNonLiveValue();}
	@Override
	public <DomainT extends Mediator> T commit(DomainT domain) {
		d_editor.commit(domain);
		return getValue();		
	}
	@Override
	public Class<T> getType() {return d_type;}

	@Override
	public T getValue() {
		// Any PropValue without a value comes back as null.
		return d_editor.getValue().orElse(null);		
	}
	@Override
	public void setValue(T value) {
		d_editor.setValue(PropValue.nullIsNonUniform(value));
	}
	@Override
	public JComponent getComponent() {return d_editor.getComponent();}
	@Override
	public void add(GridBagHelper gb) {
		d_editor.add(gb);
	}
	@Override
	public void addListener(String prop, PropertyChangeListener listener) {
		d_editor.addListener(prop, listener);
	}
	@Override
	public void removeListener(String prop, PropertyChangeListener listener) {
		d_editor.removeListener(prop, listener);		
	}
	@Override
	public PropertyChangeListener[] getListeners(String prop) {
		return d_editor.getListeners(prop);
	}
	
}
