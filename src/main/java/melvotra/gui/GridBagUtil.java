package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/** Adds components to a container laid out with a {@link java.awt.GridBagLayout} in one call.
 */
public class GridBagUtil
{
	/** Adds the component, centred in its cell. */
	public static void add(Container c, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int fill, double weightx, double weighty) {
		add(c, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.CENTER);
	}

	/** Adds the component.
	 * @param c the container (with a GridBagLayout)
	 * @param comp the component to add
	 * @param x grid column
	 * @param y grid row
	 * @param w columns spanned
	 * @param h rows spanned
	 * @param top inset
	 * @param left inset
	 * @param bottom inset
	 * @param right inset
	 * @param fill one of the GridBagConstraints fill values
	 * @param weightx horizontal weight
	 * @param weighty vertical weight
	 * @param anchor one of the GridBagConstraints anchors
	 */
	public static void add(Container c, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor) {
		final GridBagConstraints gbc = new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
			new Insets(top, left, bottom, right), 0, 0);
		c.add(comp, gbc);
	}
}
