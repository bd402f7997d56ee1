/*
 * Routes cursor-tool events among a select function, optional manipulate and remove functions, and
 * pan and orbit functions, keeping a mode that says which of the first three owns left-button
 * work. A middle-button drag goes to pan and a right-button drag goes to orbit whenever those
 * functions exist; otherwise the mode decides. Activation, cancel, keys, moves, enter and exit go
 * to every wrapped function. Presses, drags and releases go to the function chosen by the button
 * and the mode, and the mode then follows the remove and manip functions' own state. A right click
 * that neither panned nor orbited acts as cancel for remove and manip, or as a select click. Each
 * routed event ends by refreshing the tool's display.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A composite {@link IToolFunction} to handle all the different sub-{@link IToolFunction}s
 * that a tool can be in: select, remove, manip.
 *
 */
public class MultiFunc extends AToolFunction<CursorTool>
{
	private static final int PAN_BTN = MouseEvent.BUTTON2;
	private static final int ORBIT_BTN = MouseEvent.BUTTON3;
	
	private final IToolFunction<CursorTool> d_orbit, d_pan;
	private final ManipFunc d_manip;
	private final RemoveFunc d_remove;
	private final SelectionFunc d_select;
	/**
	 * Broadcast order is manip, remove, select, pan, orbit; select is always listed, while the
	 * others are listed only when non-null.
	 */
	private final List<IToolFunction<CursorTool>> d_allFuncs;
	private Mode d_mode;
	private static enum Mode { MANIP, REMOVE, SELECT };
	/**
	 * Record whether the current drag really panned or orbited, so that a right release can tell a
	 * plain click from a drag.
	 */
	private boolean t_panned = false, t_orbited = false;
	
	/**
	 * Default {@link IToolFunction} for a tool which does not manipulate or remove.
	 * @param select
	 * @param orbitFunc
	 * @param dragFunc
	 */
	public MultiFunc(SelectionFunc select, IToolFunction<CursorTool> orbitFunc, 
			IToolFunction<CursorTool> dragFunc)
	{
		// Passing null for manip and remove keeps the mode at SELECT, because MANIP and REMOVE are
		// only entered when the matching function exists.
		this(null, null, select, orbitFunc, dragFunc);
	}
	
	/**
	 * For a tool that manipulates, but not removes.
	 * Use {@link #MultiFunc(SelectionFunc, IToolFunction, IToolFunction)} if cannot manipulate
	 * @param manip
	 * @param select
	 * @param orbitFunc
	 * @param dragFunc
	 */
	public MultiFunc(ManipFunc manip, SelectionFunc select, IToolFunction<CursorTool> orbitFunc, 
			IToolFunction<CursorTool> dragFunc)
	{
		this(manip, null, select, orbitFunc, dragFunc);
	}
	
	/**
	 * Full listing of fucntions for max capability.
	 * Use {@link #MultiFunc(SelectionFunc, IToolFunction, IToolFunction)} if cannot manipulate.
	 * Use {@link #MultiFunc(ManipFunc, SelectionFunc, IToolFunction, IToolFunction)} if cannot remove.
	 * @param manip
	 * @param remove
	 * @param select
	 * @param orbitFunc
	 * @param dragFunc
	 */
	public MultiFunc(ManipFunc manip, RemoveFunc remove, SelectionFunc select, 
			IToolFunction<CursorTool> orbitFunc, 
			IToolFunction<CursorTool> dragFunc)
	{
		d_manip = manip;
		d_remove = remove;
		d_select = select;
		d_orbit = orbitFunc;
		d_pan = dragFunc;
		d_mode = Mode.SELECT;
		
		d_allFuncs = new ArrayList<>();
		if (d_manip != null) d_allFuncs.add(d_manip);
		if (d_remove != null) d_allFuncs.add(d_remove);
		d_allFuncs.add(d_select);
		if (d_pan != null) d_allFuncs.add(d_pan);
		if (d_orbit != null) d_allFuncs.add(d_orbit);
	}

	@Override
	public Stream<? extends IToolFunction<CursorTool>> getWrappedFuncs(CursorTool tool)
	{
		return d_allFuncs.stream();
	}
	
	public IToolFunction<CursorTool> getActiveFunc(CursorTool tool)
	{
		// Pan and orbit drags take precedence over the mode; if either function is null, the mode
		// decides instead.
		if (tool.isDragging(PAN_BTN) && d_pan != null) {
			return d_pan;
		} else if (tool.isDragging(ORBIT_BTN) && d_orbit != null) { 
			return d_orbit; 
		}
		// MANIP and REMOVE are only set when d_manip or d_remove is non-null, so these cases have
		// a function to return.
		switch (d_mode) {
			case MANIP:
				return d_manip;
			case REMOVE:
				return d_remove;
			default:
			case SELECT:
				return d_select;
		}
	}
	
	public void select(CursorTool tool, MouseEvent evt) {
		if (getActiveFunc(tool) instanceof ISelector)
			((ISelector) getActiveFunc(tool)).select(tool, evt);
	}

	/**
	 * @return cursor for the active function (pan, orbit)
	 */
	public Cursor getCursor(CursorTool tool) {
		return getActiveFunc(tool).getCursor(tool);
	}
	
	@Override
	public void activate(CursorTool tool) {
		// Right click is the orbit button here, and mouseReleased treats a right click without a
		// drag as the cancel, so the tool's own cancel-on-right-click is turned off.
		tool.setCancelOnRightClick(false);
		for (IToolFunction<CursorTool> func : d_allFuncs) func.activate(tool);
	}
	
	@Override
	public void deactivate(CursorTool tool) {
		for (IToolFunction<CursorTool> func : d_allFuncs) func.deactivate(tool);
	}
	
	@Override
	public boolean cancel(CursorTool tool) {
		t_panned = false;
		t_orbited = false;
		boolean modified = false;
		// The |= visits every function, even after one reports a change; the result is true if any
		// of them did.
		for (IToolFunction<CursorTool> func : d_allFuncs) modified |= func.cancel(tool);
		// Remove mode survives a cancel, while manip mode falls back to SELECT.
		d_mode = d_mode == Mode.REMOVE ? Mode.REMOVE : Mode.SELECT;
		return modified;
	}

	public boolean isDrawable(CursorTool tool) { return getActiveFunc(tool).isDrawable(tool); }
	public boolean showDragGuides(CursorTool tool) { return getActiveFunc(tool).showDragGuides(tool); }
	public boolean enableZoomAboutPoint(CursorTool tool) { return true; }
	
	@Override
	public boolean isAltMenuAccessEnabled()
	{
		return false;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
	{
		return getActiveFunc(tool).getSnapInfo(tool);
	}
	
	@Override
	public ISnapConstraint getDefaultConstraint(CursorTool tool)
	{
		return getActiveFunc(tool).getDefaultConstraint(tool);
	}
	
	@Override
	public ISnapConstraint getSnapConstraint(CursorTool tool)
	{
		return getActiveFunc(tool).getSnapConstraint(tool);
	}

	@Override
	public void keyPressed(CursorTool tool, KeyEvent e) {
		for (IToolFunction<CursorTool> func : d_allFuncs) func.keyPressed(tool, e);
		// Only a switch from SELECT is made here, so a running manipulation is not replaced when
		// remove turns on.
		if (d_mode == Mode.SELECT && d_remove != null && d_remove.isRemoving()) d_mode = Mode.REMOVE;
		updateToolDisplay(tool);
	}
	public void keyReleased(CursorTool tool, KeyEvent e) {
		for (IToolFunction<CursorTool> func : d_allFuncs) func.keyReleased(tool, e);
		// d_remove is non-null here, since REMOVE is only ever set when it exists.
		if (d_mode == Mode.REMOVE && !d_remove.isRemoving()) d_mode = Mode.SELECT;
		updateToolDisplay(tool);
	}
	
	@Override
	public void mouseEntered(CursorTool tool, MouseEvent e) {
		for (IToolFunction<CursorTool> func : d_allFuncs) {
			if (func.equals(d_remove)) {
				// While manipulating, the remove function does not see the enter event.
				if (d_mode == Mode.MANIP) continue; // editing has precedence over removing
				
				// The mode is reset before remove sees the event and becomes REMOVE only if
				// removal is still active afterwards.
				d_mode = Mode.SELECT;
				func. mouseEntered(tool, e);
				if (d_remove.isRemoving()) d_mode = Mode.REMOVE;
			} else {
				func.mouseEntered(tool, e);
			}
		}
		updateToolDisplay(tool);
	}
	
	@Override
	public void mouseExited(CursorTool tool, MouseEvent e) {
		for (IToolFunction<CursorTool> func : d_allFuncs) func.mouseExited(tool, e);
	}

	public void mouseMoved(CursorTool tool, MouseEvent e) {
		for (IToolFunction<CursorTool> func : d_allFuncs) func.mouseMoved(tool, e);
	}
	
	public void mousePressed(CursorTool tool, MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (d_remove != null && d_remove.isRemoving()) {
				if (d_manip != null && d_manip.isManipulating()) { // in manip mode already
					
				} else {
					d_mode = Mode.REMOVE;
					d_remove.mousePressed(tool, e);
				}
			} else {
				// Holding Alt skips manipulation, so the press falls through to select.
				if (d_manip != null && !tool.isKeyPressed(KeyEvent.VK_ALT)) {
					d_mode = Mode.MANIP;
					d_manip.mousePressed(tool, e);
				}
			}
			
			// Falls back to select when manip found no handle or remove did not start. Example: a
			// left press on empty space with manip present sets MANIP, ManipFunc picks nothing, so
			// the mode becomes SELECT and select gets the press.
			if (d_mode == Mode.SELECT || (d_mode == Mode.MANIP && !d_manip.isManipulating()) ||
				(d_mode == Mode.REMOVE && !d_remove.isRemoving())) {
				d_mode = Mode.SELECT;
				d_select.mousePressed(tool, e);
			}
		} else if (e.getButton() == PAN_BTN) {
			if (d_pan != null) {
				d_pan.mousePressed(tool, e);
			}
		} else if (e.getButton() == ORBIT_BTN) {
			if (d_orbit != null) {
				d_orbit.mousePressed(tool, e);
			}
		}
		// In SELECT mode a right press also reaches select after orbit, because a right click
		// without a drag is handled as a select click on release.
		if (e.getButton() == ORBIT_BTN) {
			if (d_mode == Mode.SELECT) {
				d_select.mousePressed(tool, e);
			}
		}
		updateToolDisplay(tool);
	}
	
	/**
	 * Dragging updates live 
	 */
	public void mouseDragged(CursorTool tool, MouseEvent e) {
		// The active function is chosen again on each drag, since keys can change it mid-drag.
		IToolFunction<CursorTool> func = getActiveFunc(tool); // may change via keyboard
		func.mouseDragged(tool, e);
		// The flags only accumulate while the drag really went to pan or orbit, and mouseReleased
		// clears them.
		t_panned |= (func == d_pan && tool.isDragging(PAN_BTN));
		t_orbited |= (func == d_orbit && tool.isDragging(ORBIT_BTN));
		updateToolDisplay(tool);
	}
	
	protected void updateToolDisplay(CursorTool tool) {
		tool.updateMouseProps();
		tool.showToolCursor();
		tool.markNativeDirty();
		tool.repaintSurface();
	}
	
	// MOUSE UP:
	// 		pan ends
	// 		orbit ends
	//  	LEFT	end action, keep last drag
	//  	RIGHT	pan, orbit:		end action, keep last drag, reset to default tool
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		// The flags are copied before the button branches clear them, so the mode branches below
		// still know whether this release ended a pan or an orbit.
		boolean panned = t_panned, orbited = t_orbited;
		if (e.getButton() == PAN_BTN) {
			if (d_pan != null) {
				d_pan.mouseReleased(tool, e);
				t_panned = false;
			}
		} else if (e.getButton() == ORBIT_BTN) {
			if (d_orbit != null) {
				d_orbit.mouseReleased(tool, e);
				t_orbited = false;
			}
		}
		if (d_mode == Mode.SELECT) {
			// Select gets left releases, and right releases only when the press was a plain click.
			if (e.getButton() == MouseEvent.BUTTON1 || (e.getButton() == ORBIT_BTN && !orbited && !panned)) {
				d_select.mouseReleased(tool, e);	
			}
			if (d_remove != null && d_remove.isRemoving()) d_mode = Mode.REMOVE;
		} else if (d_mode == Mode.REMOVE) {
			assert(d_remove != null);
			// A double click leaves removal and hands the release to select; the mode stays REMOVE
			// only if the remove function still reports removing.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
				d_remove.cancel(tool);
				d_mode = d_remove.isRemoving() ? Mode.REMOVE : Mode.SELECT;
				d_select.mouseReleased(tool, e);
			} else if (e.getButton() == ORBIT_BTN && !orbited && !panned) {
				d_remove.cancel(tool);
				d_mode = Mode.SELECT;
			} else if (e.getButton() == MouseEvent.BUTTON1) {
				d_remove.mouseReleased(tool, e);
				if (!d_remove.isRemoving()) d_mode = Mode.SELECT;
			}
		} else if (d_mode == Mode.MANIP) {
			assert(d_manip != null);
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
				d_manip.cancel(tool);
				d_mode = Mode.SELECT;
				d_select.mouseReleased(tool, e);
			} else if (e.getButton() == ORBIT_BTN && !orbited && !panned) {
				d_manip.cancel(tool);
				d_mode = Mode.SELECT;
			} else if (e.getButton() == MouseEvent.BUTTON1) {
				d_manip.mouseReleased(tool, e);
				// The mode stays MANIP when a click without movement left the handle following the
				// mouse.
				if (!d_manip.isManipulating()) d_mode = Mode.SELECT;
			}
		}
		updateToolDisplay(tool);
	}


	@Override
	public String getStatusMessage(CursorTool tool)
	{
		return getActiveFunc(tool).getStatusMessage(tool);
	}

	@Override
	public boolean getStatusMessageAllowOverride(CursorTool tool)
	{
		return getActiveFunc(tool).getStatusMessageAllowOverride(tool);
	}
	
}
