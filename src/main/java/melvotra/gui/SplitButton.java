package melvotra.gui;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/** A button in two parts: the main part runs the button's action, the arrow part at the right
 * drops down a menu.
 */
public class SplitButton extends JButton
{
	private static final long serialVersionUID = 1L;
	private static final int ARROW_W = 16;
	private JPopupMenu d_menu;

	public void setMenu(JPopupMenu menu) {
		d_menu = menu;
	}

	/** Makes room for the arrow at the right. */
	@Override
	public Insets getInsets() {
		final Insets in = super.getInsets();
		return new Insets(in.top, in.left, in.bottom, in.right + ARROW_W);
	}

	@Override
	public Insets getInsets(Insets insets) {
		final Insets in = getInsets();
		if(insets == null) {
			return in;
		}
		insets.set(in.top, in.left, in.bottom, in.right);
		return insets;
	}

	private boolean inArrow(MouseEvent e) {
		return e.getX() >= getWidth() - ARROW_W - super.getInsets().right;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if(d_menu != null && isEnabled() && inArrow(e)) {
			if(e.getID() == MouseEvent.MOUSE_PRESSED) {
				d_menu.show(this, 0, getHeight());
			}
			// the arrow part never fires the action
			if(e.getID() != MouseEvent.MOUSE_ENTERED && e.getID() != MouseEvent.MOUSE_EXITED) {
				e.consume();
				return;
			}
		}
		super.processMouseEvent(e);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		final int right = getWidth() - super.getInsets().right;
		final int x = right - ARROW_W;
		g.setColor(UIManager.getColor("Separator.foreground") != null ? UIManager.getColor("Separator.foreground") : getForeground());
		g.drawLine(x, 4, x, getHeight() - 5);
		g.setColor(isEnabled() ? getForeground() : UIManager.getColor("Button.disabledText"));
		final int cx = x + ARROW_W / 2;
		final int cy = getHeight() / 2;
		g.fillPolygon(new int[] {cx - 4, cx + 4, cx}, new int[] {cy - 2, cy - 2, cy + 2}, 3);
	}
}
