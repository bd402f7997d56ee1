package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point2d;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;
import melvotra.util.Predicates;

/**
 * One behaviour of a CursorTool. It receives the tool's input events and answers its queries about
 * drawing, snapping and status.
 */
public interface IToolFunction<T extends CursorTool> {
	Cursor getCursor(T panTool);
	
	void activate(T panTool);
	
	void deactivate(T panTool);
	
	boolean cancel(T tool);
	
	boolean isDrawable(T panTool);
	
	boolean showDragGuides(T tool);
	
	boolean enableZoomAboutPoint(T tool);
	
	boolean isAltMenuAccessEnabled();
	
	/**
	 * Information on the built-in and/or custom snapping to use with this tool.
	 *
	 * @param tool the tool
	 * @return pair(snap mode, custom object snap filter), both may be null or empty (meaning no restrictions)
	 */
	Pair<SnapMode, IIsectFilter> getSnapInfo(T tool);
	
	ISnapConstraint getSnapConstraint(T tool);
	
	ISnapConstraint getDefaultConstraint(T tool);
	
	// For extra keyboard input (mouse already has separate methods like mouseDragged() so doesn't
	// need more events/state in this interface).
	
	void keyPressed(T tool, KeyEvent e);
	
	void keyReleased(T tool, KeyEvent e);
	
	void mouseEntered(T tool, MouseEvent e);
	
	void mouseExited(T tool, MouseEvent e);
	
	void mouseDragged(T tool, MouseEvent e);
	
	void mouseMoved(T tool, MouseEvent e);
	
	void mousePressed(T tool, MouseEvent e);
	
	void mouseReleased(T tool, MouseEvent e);

	/**
	 * Zoom step scales with surface width. For example, rotation 1 on width 400 gives 100/400 =
	 * 0.25 and a factor of 1/2^0.25 ≈ 0.841. Rotation -1 gives ≈ 1.189, and rotation 0 gives 1.
	 */
	default void mouseWheelMoved(T tool, MouseWheelEvent e) {
		assert tool != null;
		assert e != null;
		// The 100d literal forces double division; an int division would truncate small ratios to
		// 0.
		double zoomFactor = e.getWheelRotation() * 100d / tool.getView().getSurface().getWidth();
		zoomFactor = 1 / Math.pow(2d, zoomFactor);
		// This asks the CursorTool's enableZoomAboutPoint(), not this function's
		// enableZoomAboutPoint(T).
		if (tool.enableZoomAboutPoint()) {
			// zoomAboutPoint takes view-screen coordinates, so the window point is converted
			// first.
			final Point2d screenLoc = tool.getView().windowScreenToViewScreen(e.getPoint());
			tool.getView().zoomAboutPoint(zoomFactor, screenLoc);
		} else {
			tool.getView().zoom(zoomFactor);
		}
		tool.repaintSurface();
	}
	
	/**
	 * animate the tool (drawing, marching ants etc) prior to repaint
	 *
	 * @param session session to use
	 * @return true if animation updated
	 */
	boolean animate(T tool, IAnimSession session);
	
	/**
	 * If message set and in composite tool, this tool's message will override all others
	 * unless getStatusMessageAllowOverride() is true
	 *
	 * @param tool the tool
	 * @return null for no message, or the message
	 */
	String getStatusMessage(T tool);
	
	/**
	 * If message set and in composite tool, this tool's message will override all others
	 * unless this method is true
	 * @param tool the tool
	 * @return true to allow the message to be overridden if another tool is also active
	 */
	boolean getStatusMessageAllowOverride(T tool);
	
	/**
	 * Get all wrapped (sub) tools.
	 * The empty collection is returned if this tool has no children.
	 *
	 * @param tool the tool
	 * @return children of this tool
	 * @see melvotra.scene3d.navtools.CompositeFunc
	 */
	default Stream<? extends IToolFunction<T>> getWrappedFuncs(T tool) {
		return Stream.empty();
	}
	
	/**
	 * Find a wrapped function of the given type
	 *
	 * @param ttool tangram tool (for virtual methods broadcasting queries)
	 * @param type  type to find
	 * @param <X>   typed this
	 * @return optional with result
	 * @see CompositeFunc
	 */
	default <X> Optional<X> findFunc(T ttool, Class<X> type) {
		return findFunc(ttool, type, Predicates.alwaysTrue());
	}
	
	/**
	 * Find a wrapped function of the given type and with given test passing
	 *
	 * @param ttool tangram tool (for virtual methods broadcasting queries)
	 * @param type  type to find
	 * @param test  test to succeed
	 * @param <X>   typed this
	 * @return optional with result
	 * @see CompositeFunc
	 */
	default <X> Optional<X> findFunc(T ttool, Class<X> type, Predicate<? super X> test) {
		// Depth-first, checking this function before its children. The first match in
		// getWrappedFuncs order wins.
		if (type.isInstance(this) && test.test(type.cast(this))) {
			return Optional.of(type.cast(this));
		}
		// Recurses into each child, so functions nested inside nested composites are found too.
		return getWrappedFuncs(ttool).map(f->f.findFunc(ttool, type, test)).filter(Optional::isPresent).findFirst().orElse(Optional.empty());
	}
}
