/*
 * Stores optional label overrides per button number for a popup editor; applyButtonLabels copies
 * them onto the matching buttons of a dialog, and subclasses implement editValue.
 */
package melvotra.gui.value;

import java.util.HashMap;
import java.util.Map;

import melvotra.gui.guiDialog;

public abstract class APopupValEditor<T>
		extends AValEditor<T>
{
	private static final long serialVersionUID = 1L;

	private final Map<Integer, String> d_buttonLabels = new HashMap<>();

	public APopupValEditor(final Class<T> type)
	{
		super(type);
	}

	public void setButtonLabel(final int button, final String label)
	{
		// A null label removes the override, so that button keeps the dialog's own text.
		if (label != null)
			d_buttonLabels.put(Integer.valueOf(button), label);
		else
			d_buttonLabels.remove(Integer.valueOf(button));
	}

	public String getButtonLabel(final int button)
	{
		return d_buttonLabels.get(Integer.valueOf(button));
	}

	protected void applyButtonLabels(final guiDialog dlg)
	{
		d_buttonLabels.forEach((i, lbl) -> dlg.getButton(i).setText(lbl));
	}

	public abstract boolean editValue();
}
