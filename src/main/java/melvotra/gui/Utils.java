package melvotra.gui;

import java.awt.Component;
import java.awt.Container;

/** Small helpers for groups of components.
 */
public class Utils
{
	/** Enables or disables the components and everything they contain.
	 * A {@link guiPanel} passes the call on to its children by itself.
	 */
	public static void setEnabled(Component[] comps, boolean enable) {
		for(Component c : comps) {
			c.setEnabled(enable);
			if(c instanceof Container && !(c instanceof guiPanel)) {
				setEnabled(((Container)c).getComponents(), enable);
			}
		}
	}
}
