/*
 * Editor with no visible rows. saveValue always returns the value given to the constructor,
 * whatever setValue later received, and loadValue does nothing.
 */
package melvotra.gui.value;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;

/**
 * Editor that simply returns a fixed value on commit.
 */
public class FixedValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = -5064462759670817961L;
	
	/**
	 * The value handed back on every save; setValue in the constructor only seeds the current
	 * value.
	 */
	private final T d_value;
	
	public FixedValEditor(Class<T> type, T value) {
		super(type);
		d_value= value;
		setValue(value);
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public void add(GridBagHelper gb) {}

	@Override
	protected void loadValue(T value) {}

	@Override
	protected T saveValue(Mediator mediator) {
		return d_value;
	}
}
