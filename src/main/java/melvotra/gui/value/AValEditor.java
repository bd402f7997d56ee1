/*
 * Base panel for editors of one typed value, copied into widgets by loadValue and read back by
 * saveValue. In live mode each sub-editor change re-reads the widgets and fires a "value" property
 * change. Otherwise edits only mark the panel modified until commit reads the value.
 */
package melvotra.gui.value;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JComponent;

import melvotra.gui.Mediator;
import melvotra.gui.guiPanel;

public abstract class AValEditor<T>
		extends guiPanel
		implements IValEditor<T>, PropertyChangeListener
{
	private static final long serialVersionUID = 1L;

	private final Class<T> d_type;
	private T d_value;
	private boolean d_modified = false;

	public AValEditor(final Class<T> type)
	{
		d_type = type;
	}

	@Override
	public JComponent getComponent()
	{
		return this;
	}

	@Override
	public Class<T> getType()
	{
		return d_type;
	}

	@Override
	public void setModified(final boolean modified)
	{
		d_modified = modified;
		super.setModified(modified);
	}

	@Override
	public boolean isModified()
	{
		return d_modified || super.isModified();
	}

	/**
	 * Registers this editor as value listener on the given sub editor or component and returns the argument
	 * @param editor sub editor or component to register
	 * @return same object
	 */
	protected <T2> T2 registerEd(final T2 editor)
	{
		// Components are watched only for their "value" property; other editors use their value
		// listener.
		if (editor instanceof final Component comp)
			comp.addPropertyChangeListener("value", this);
		else if (editor instanceof final IValEditor ed)
			ed.addValueListener(this);
		return editor;
	}
	protected <T2> T2 unregisterEd(final T2 editor)
	{
		if (editor instanceof final Component comp)
			comp.removePropertyChangeListener("value", this);
		else if (editor instanceof final IValEditor ed)
			ed.removeValueListener(this);
		return editor;
	}

	@Override
	public void setValue(final T value)
	{
		// Equal values, including two nulls, cause no reload, flag change or event.
		if (Objects.equals(value, d_value))
			return;
		final T oldVal = d_value;
		d_value = value;
		loadValue(d_value);

		// Live editors report the set as an edit; otherwise the new value becomes the unmodified
		// baseline.
		if (isLive())
		{
			setModified(true);
			fireValueChange(oldVal, d_value);
		}
		else
		{
			setModified(false);
		}
	}

	@Override
	public <DomainT extends Mediator> T  commit(final DomainT domain)
	{
		// A live value is already kept current by updateValue, so only the flag is cleared.
		if (isLive())
		{
			setModified(false);
			return getValue();
		}

		d_value = saveValue(domain);
		setModified(false);

		return d_value;
	}

	@Override
	public T getValue()
	{
		return d_value;
	}

	protected abstract void loadValue(T value);
	protected abstract T saveValue(Mediator domain);

	protected void updateValue()
	{
		assert isLive();
		// Invalid widget content leaves the held value unchanged.
		if (validateData(false, false))
			setValue(saveValue(null));
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
		if (isLive())
			updateValue();
		else
			fireNonLiveValueEdited();
	}

	protected void fireValueChange(final T oldValue, final T newValue)
	{
		firePropertyChange("value", oldValue, newValue);
	}

	protected void fireNonLiveValueEdited()
	{
		assert !isLive();
		setModified(true);
		// Fires false to true rather than values, since a non-live value is read only at commit.
		firePropertyChange("value", false, true);
	}
}
