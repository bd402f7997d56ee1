package melvotra.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;

/**
 * Editor for a value of type T whose components are added as rows in a grid bag layout.
 * Listeners are registered on the editor's component.
 */
public interface IValEditor<T> {
	
	/**
	 * Name of the property change fired on the editor's component when the value changes.
	 */
	public static final String VALUE_PROP= "value";
	
    /**
     * Computes the state of the component.
     * 
     * @return true if this component is "live" and responds to interactions by firing updates.
     * Otherwise, false.
     */
    boolean isLive();

    /**
     * Formats the value of this component's value as text for a non-live representation of this component.
     * 
     * @return The textual form of the component's value to be presented for a non-live component.
     */
    String formatNonLiveValue();
    
	/**
	 * The type of value that is managed by this editor.
	 *
	 * @return the class type of the value.
	 */
	public Class<T> getType();

	/**
	 * The current value.
	 *
	 * @return the value
	 */
	public T getValue();

	/**
	 * Sets the current value.
	 *
	 * @param value
	 *            the value.
	 */
	public void setValue(T value);
    
    /**
     * Returns the visual component that presents the current value.
     */
    public JComponent getComponent();

	
	/**
	 * Called by the collection host to add this component as a row within a GridBagHelper.
	 * 
	 * @param gb
	 *            Layout helper used to position new components as rows within the collection and its container.
     */
    public void add(GridBagHelper gb);
	
	/**
	 * Copies the current UI state of the component to the model.
	 */
	public <DomainT extends Mediator> T commit(DomainT domain);

    
	/**
	 * These defaults attach listeners to getComponent(), fetched anew on each call. A wrapper that
	 * delegates its component should also route listeners to the wrapped editor.
	 */
	public default void addListener(String prop, PropertyChangeListener listener) {
		getComponent().addPropertyChangeListener(prop, listener);
	}
	public default void removeListener(String prop, PropertyChangeListener listener) {
		getComponent().removePropertyChangeListener(prop, listener);
	}
	public default PropertyChangeListener[] getListeners(String prop) {
		return getComponent().getPropertyChangeListeners(prop);
	}
	/**
	 * Shorthand for the listener methods above with VALUE_PROP as the property.
	 */
	public default void addValueListener(PropertyChangeListener listener) {
		addListener(VALUE_PROP, listener);
	}
	public default void removeValueListener(PropertyChangeListener listener) {
		removeListener(VALUE_PROP, listener);
	}
	public default PropertyChangeListener[] getValueListeners() {
		return getListeners(VALUE_PROP);
	}
}
