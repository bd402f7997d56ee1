package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.function.Consumer;

import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IsectInfo;

/**
 * Removes objects by clicking them while Ctrl is held (the removing mode).
 */
public class RemoveFunc extends AToolFunction<CursorTool> {
	private final GeomPicker d_picker;
	private final double d_pickTol;
	private final Consumer<Object> d_remove;
	private boolean d_removing = false;

	/**
	 * @param remove removes the object clicked
	 */
	public RemoveFunc(GeomPicker picker, double pickTol, Consumer<Object> remove) {
		d_picker = picker;
		d_pickTol = pickTol;
		d_remove = remove;
	}

	/** @return true while in removing mode */
	public boolean isRemoving() {
		return d_removing;
	}

	@Override
	public boolean cancel(CursorTool tool) {
		boolean was = d_removing;
		d_removing = false;
		return was;
	}

	@Override
	public Cursor getCursor(CursorTool tool) {
		return d_removing ? Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR) : null;
	}

	@Override
	public void keyPressed(CursorTool tool, KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_CONTROL)
			d_removing = true;
	}

	@Override
	public void keyReleased(CursorTool tool, KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_CONTROL)
			d_removing = false;
	}

	@Override
	public void mouseEntered(CursorTool tool, MouseEvent e) {
		d_removing = e.isControlDown();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		if (!d_removing || e.getButton() != MouseEvent.BUTTON1 || tool.dragAboveTolerance(2))
			return;
		Collection<IsectInfo> hits = d_picker.pick(() -> { }, GeomPicker.Mode.PICK, tool.getP1().referenceSnapSc,
				d_pickTol, (src, type) -> true, true, false);
		if (!hits.isEmpty())
			d_remove.accept(hits.iterator().next().obj);
	}

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e) {
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e) {
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e) {
	}
}
