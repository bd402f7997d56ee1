package melvotra.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** Shows a model's context menu where the user asks for it (the platform's popup trigger: right press
 * or right release).
 */
public class ContextMenuListener extends MouseAdapter
{
	private final ContextMenuModel d_model;

	public ContextMenuListener(ContextMenuModel model) {
		d_model = model;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		showIfTrigger(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showIfTrigger(e);
	}

	private void showIfTrigger(MouseEvent e) {
		if(!e.isPopupTrigger() || !e.getComponent().isShowing()) {
			return;
		}
		JPopupMenu menu = d_model.getContextMenu(e);
		if(menu != null && menu.getComponentCount() > 0) {
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
