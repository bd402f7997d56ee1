package melvotra.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/** Links the enabled state of components to whether a button (check box, radio button) is selected.
 */
public class LinkStatus
{
	/** Enables the components while the button is selected, now and whenever it changes.
	 * @param btn the controlling button
	 * @param comps the components to enable or disable
	 */
	public static void link(AbstractButton btn, Component... comps) {
		final Runnable update = () -> {
			final boolean enable = btn.isSelected();
			for(Component c : comps) {
				c.setEnabled(enable);
			}
		};
		btn.addItemListener(e -> update.run());
		update.run();
	}
}
