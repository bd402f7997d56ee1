/*
 * Presents an editor of BaseT as an editor of T. Values pass through two conversion functions:
 * fromBaseType converts what is read from the base editor, and toBaseType converts what is written
 * to it. The component, layout, liveness and listener calls go straight to the base editor, so
 * this wrapper keeps no state of its own beyond the functions.
 */
package melvotra.gui.value;

import java.beans.PropertyChangeListener;
import java.util.function.Function;

import javax.swing.JComponent;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;

public class MappedValEditor<T, BaseT> implements IValEditor<T> {
	public final Class<T> type;
	public final IValEditor<BaseT> baseEditor;
	public final Function<BaseT, T> fromBaseType;
	public final Function<T, BaseT> toBaseType;

	public MappedValEditor(Class<T> type, IValEditor<BaseT> baseEditor, Function<BaseT, T> fromBaseType, Function<T, BaseT> toBaseType) {
		this.type= type;
		this.baseEditor= baseEditor;
		this.fromBaseType= fromBaseType;
		this.toBaseType= toBaseType;
	}

	@Override
	public boolean isLive() {
		return baseEditor.isLive();
	}

	@Override
	public String formatNonLiveValue() {
		return baseEditor.formatNonLiveValue();
	}
	
	@Override
	public <DomainT extends Mediator> T commit(DomainT domain) {
		// The base editor's committed BaseT result is discarded; the value is read again through
		// getValue so the caller receives a T.
		baseEditor.commit(domain);
		return getValue();
	}

	@Override
	public Class<T> getType() {
		return type;
	}

	@Override
	public T getValue() {
		// The conversion runs on every call, and nothing is cached.
		return fromBaseType.apply(baseEditor.getValue());
	}

	@Override
	public void setValue(T value) {
		// toBaseType must accept every T the caller may pass, including null if callers pass one.
		baseEditor.setValue(toBaseType.apply(value));
	}

	@Override
	public JComponent getComponent() {
		return baseEditor.getComponent();
	}

	@Override
	public void add(GridBagHelper gb) {
		baseEditor.add(gb);
	}

	@Override
	public void addListener(String prop, PropertyChangeListener listener) {
		baseEditor.addListener(prop, listener);
	}

	@Override
	public void removeListener(String prop, PropertyChangeListener listener) {
		baseEditor.removeListener(prop, listener);
	}

	@Override
	public PropertyChangeListener[] getListeners(String prop) {
		return baseEditor.getListeners(prop);
	}

}
