package melvotra.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** A component that offers a context menu (see {@link ContextMenuListener}).
 */
public interface ContextMenuModel
{
	/** @param evt the mouse event asking for the menu
	 * @return the menu to show, or null for none */
	JPopupMenu getContextMenu(MouseEvent evt);
}
