package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.function.BiConsumer;

import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IsectInfo;

/**
 * Selects the object clicked: a click (a release without a drag) picks the nearest object under the
 * cursor and hands it (null for none) to the selection, adding to it when Shift is held.
 */
public class SelectionFunc extends AToolFunction<CursorTool> implements ISelector {
	private final GeomPicker d_picker;
	private final double d_pickTol;
	private final BiConsumer<Object, Boolean> d_select;

	/**
	 * @param select receives the object picked (or null) and whether to add it to the selection
	 */
	public SelectionFunc(GeomPicker picker, double pickTol, BiConsumer<Object, Boolean> select) {
		d_picker = picker;
		d_pickTol = pickTol;
		d_select = select;
	}

	@Override
	public void select(CursorTool tool, MouseEvent evt) {
		Collection<IsectInfo> hits = d_picker.pick(() -> { }, GeomPicker.Mode.PICK, tool.getP1().referenceSnapSc,
				d_pickTol, (src, type) -> true, true, false);
		d_select.accept(hits.isEmpty() ? null : hits.iterator().next().obj, evt.isShiftDown());
	}

	@Override
	public Cursor getCursor(CursorTool tool) {
		return Cursor.getDefaultCursor();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1 && !tool.dragAboveTolerance(2))
			select(tool, e);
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
