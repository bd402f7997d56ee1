/*
 * Gives tool functions a base of passive defaults, so subclasses only add the cursor and mouse
 * press, move, drag and release handling. It has no cancel action and no status message, and does
 * not show drag guides. It is drawable, allows zoom about the pointer and leaves Alt menu access
 * enabled. Snapping is set to SnapMode.NONE with no filter or constraints. Key, enter, exit,
 * activate and deactivate events are ignored.
 */
package melvotra.scene3d.navtools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T> {
	@Override
	public void activate(T panTool) {
	}
	
	@Override
	public void deactivate(T panTool) {
	}
	
	@Override
	public boolean cancel(T tool) {
		// Reports that nothing changed; CompositeFunc ORs these results across its functions.
		return false;
	}
	
	@Override
	public String getStatusMessage(T tool) {
		return null;
	}
	
	@Override
	public boolean getStatusMessageAllowOverride(T tool) {
		return false;
	}
	
	@Override
	public boolean showDragGuides(T tool) {
		return false;
	}
	
	@Override
	public boolean isDrawable(T panTool) {
		return true;
	}
	
	@Override
	public boolean enableZoomAboutPoint(T tool) {
		return true;
	}
	
	@Override
	public boolean isAltMenuAccessEnabled() {
		return true;
	}
	
	/**
	 * Information on the built-in and/or custom snapping to use with this tool.
	 *
	 * @param tool the tool
	 * @return pair(snap mode, custom object snap filter), both may be null or empty (meaning no restrictions)
	 */
	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
		// A fresh pair on each call, with no custom filter.
		return new Pair<>(SnapMode.NONE, null);
	}
	
	@Override
	public ISnapConstraint getSnapConstraint(T tool) {
		return null;
	}
	
	@Override
	public ISnapConstraint getDefaultConstraint(T tool) {
		return null;
	}
	
	@Override
	public boolean animate(T panTool, IAnimSession session) {
		// Returns true on every call, which the interface reads as "animation updated".
		return true;
	}
	
	@Override
	public void keyPressed(T tool, KeyEvent e) {
	}
	
	@Override
	public void keyReleased(T tool, KeyEvent e) {
	}
	
	
	@Override
	public void mouseEntered(T tool, MouseEvent e) {
	}
	
	@Override
	public void mouseExited(T tool, MouseEvent e) {
	}
}
