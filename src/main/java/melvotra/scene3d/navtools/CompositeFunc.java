/*
 * Sends cursor-tool input to one of several sub-functions, chosen by event type and by whether
 * Shift or Alt is held. The supplier makes the choice; by default it is KeyModFunctions, which
 * maps the int event keys below to functions. d_currentTool holds the choice, and most queries and
 * all mouse events go to it. Activation, mouse press, mouse release and key press or release pick
 * the function again, while moves and drags reach the current one unchanged. A release without a
 * drag briefly hands the event to the click function and then restores the previous one.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point2d;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public class CompositeFunc<T extends CursorTool> extends AToolFunction<T> {
	/**
	 * Keys for KeyModFunctions: three modifier states (none, Alt, Shift) times three roles, which
	 * are move (hover and after release), gesture (press and drag) and click (release without
	 * drag).
	 */
	public static final int
		NULL_EVENT_MOVE = 0,
		NULL_EVENT_GESTURE = 1,
		NULL_EVENT_CLICK = 2,
		ALT_EVENT_MOVE = 3,
		ALT_EVENT_GESTURE = 4,
		ALT_EVENT_CLICK = 5,
		SHIFT_EVENT_MOVE = 6,
		SHIFT_EVENT_GESTURE = 7,
		SHIFT_EVENT_CLICK = 8;

	/**
	 * The flags mark whether an event type comes from the mouse or the keyboard; ACTIVATE is
	 * neither.
	 */
	public enum EventType {
		MOUSE_PRESS(true, false),
		MOUSE_CLICK(true, false),
		MOUSE_RELEASE(true, false),
		KEY_PRESS(false, true),
		KEY_RELEASE(false, true),
		ACTIVATE(false, false);

		public final boolean mouse;
		public final boolean key;

		EventType(boolean mouse, boolean key) {
			this.mouse = mouse;
			this.key = key;
		}
	}
	
	/**
	 * Replaces any null choice in setCurrentTool, so d_currentTool is never null.
	 */
	private final IToolFunction d_defaultTool;
	/**
	 * get picks the function for one event; getAll lists every candidate for cancel and
	 * getWrappedFuncs.
	 */
	public interface IFuncSupplier<T extends CursorTool> {
		IToolFunction<T> get(T tool, EventType etype, MouseEvent mevt, KeyEvent kevt);
		
		Stream<? extends IToolFunction<T>> getAll();
	}
	private IFuncSupplier<T> d_getFunction = new KeyModFunctions<T>();
	private IToolFunction<T> d_currentTool;

	public CompositeFunc() {
		d_defaultTool = new DefaultTool<>();
		d_currentTool = d_defaultTool;
	}

	public void setFuncSupplier(IFuncSupplier<T> supplier) {
		d_getFunction = supplier;
	}
	
	public IFuncSupplier<T> getFuncSupplier() {
		return d_getFunction;
	}
	
	@Override
	public boolean cancel(T tool) {
		boolean[] modified = {false};
		// Every supplied function is cancelled, not just the current one, because |= does not
		// short-circuit; the one-element array lets the lambda build the OR.
		d_getFunction.getAll().forEach(func->modified[0] |= func.cancel(tool));
		return modified[0];
	}

	/**
	 * A supplier of any other kind is thrown away for a new, empty KeyModFunctions, so its
	 * mappings are lost.
	 */
	private KeyModFunctions<T> getEventFunc() {
		if (!(d_getFunction instanceof KeyModFunctions)) {
			d_getFunction = new KeyModFunctions<>();
		}
		return (KeyModFunctions<T>) d_getFunction;
	}
	
	public void setEventTool(int event, IToolFunction tool) {
		getEventFunc().setEventTool(event, tool);
	}
	
	public void setToolEvents(IToolFunction tool, final int ... events) {
		getEventFunc().setToolEvents(tool, events);
	}
	
	public IToolFunction<T> getCurrentFunc() {
		return d_currentTool;
	}
	
	@Override
	public void activate(T panTool) {
		// With KeyModFunctions this selects the NULL_EVENT_MOVE function, or DefaultTool if that
		// key is unmapped.
		updateFunc(panTool, EventType.ACTIVATE, null, null);
	}
	
	@Override
	public boolean showDragGuides(T tool) {
		return d_currentTool.showDragGuides(tool);
	}
	
	@Override
	public boolean isDrawable(T panTool) {
		IToolFunction func = d_currentTool;
		return func != null && func.isDrawable(panTool);
	}
	
	@Override
	public boolean isAltMenuAccessEnabled() {
		// With KeyModFunctions the answer depends on the whole map, not on the current function.
		if (d_getFunction instanceof KeyModFunctions) {
			return getEventFunc().isAltMenuAccessEnabled();
		} else {
			return d_currentTool.isAltMenuAccessEnabled();
		}
	}
	
	@Override
	public Cursor getCursor(final T tool) {
		return d_currentTool.getCursor(tool);
	}
	
	private MouseEvent newMouseEvent(CursorTool tool, KeyEvent e, int event) {
		// Uses the first pressed button in the tool's set, or 0 when no button is down.
		int pressedBtn = tool.getPressedButtons().isEmpty() ? 0 : tool.getPressedButtons().iterator().next();
		// Key events carry no pointer position, so the point is the tool's P1 snap reference
		// converted from view to window screen coordinates and cut to int.
		Point2d loc = tool.getView().viewScreenToWindowScreen(tool.getP1().referenceSnapSc);
		MouseEvent evt = new MouseEvent(e.getComponent(), event, e.getWhen(), e.getModifiersEx(), (int) loc.x, (int) loc.y, 1, false, pressedBtn);
		return evt;
	}
	
	private void updateKeyEvent(T tool, EventType type, KeyEvent e) {
		// Only the key event is passed, so its modifiers decide the choice: the gesture entry
		// while dragging, the move entry otherwise.
		IToolFunction newTool = d_getFunction.get(tool, type, null, e);
		if (newTool == d_currentTool) {
			return;
		}
		// Ends the old function's gesture with a made-up release and starts the new one with a
		// made-up press, so the drag goes on. For example, pressing Shift mid-drag ends
		// NULL_EVENT_GESTURE and starts SHIFT_EVENT_GESTURE.
		if (tool.isDragging()) {
			MouseEvent evt = newMouseEvent(tool, e, MouseEvent.MOUSE_RELEASED);
			d_currentTool.mouseReleased(tool, evt);
			setCurrentTool(tool, newTool);
			evt = newMouseEvent(tool, e, MouseEvent.MOUSE_PRESSED);
			d_currentTool.mousePressed(tool, evt);
		} else {
			// With no drag, a made-up move lets the new function update its hover state.
			setCurrentTool(tool, newTool);
			MouseEvent evt = newMouseEvent(tool, e, MouseEvent.MOUSE_MOVED);
			d_currentTool.mouseMoved(tool, evt);
		}
	}
	
	@Override
	public void keyPressed(T tool, KeyEvent e) {
		updateKeyEvent(tool, EventType.KEY_PRESS, e);
	}
	
	@Override
	public void keyReleased(T tool, KeyEvent e) {
		updateKeyEvent(tool, EventType.KEY_RELEASE, e);
	}
	
	@Override
	public void mousePressed(T tool, MouseEvent e) {
		// The function is picked first so the press reaches the gesture function that matches its
		// modifiers.
		updateFunc(tool, EventType.MOUSE_PRESS, e, null);
		d_currentTool.mousePressed(tool, e);
	}
	
	@Override
	public void mouseMoved(T tool, MouseEvent e) {
		// Moves and drags never pick again; the function changes only on press, release, key or
		// activate.
		d_currentTool.mouseMoved(tool, e);
		updateCursor(tool);
	}
	
	
	@Override
	public void mouseDragged(T tool, MouseEvent e) {
		d_currentTool.mouseDragged(tool, e);
		updateCursor(tool);
	}
	
	@Override
	public void mouseReleased(T tool, MouseEvent e) {
		d_currentTool.mouseReleased(tool, e);
		// The release has already gone to the gesture function; a release counts as a click only
		// when the drag stayed within the tool's tolerance, here passed as 0.
		final boolean dragged = tool.dragAboveTolerance(0);
		if (!dragged) {
			final IToolFunction currTool = d_currentTool;
			// a release without drag counts as a click: run the click function briefly, then restore
			IToolFunction clickTool = d_getFunction.get(tool, EventType.MOUSE_CLICK, e, null);
			if (clickTool != null) {
				// The cursor is not updated for this short switch, but repaint still happens.
				setCurrentTool(tool, clickTool, false);
				clickTool.mousePressed(tool, e);
				clickTool.mouseReleased(tool, e);
				// If clickTool is the saved function itself, both switches return at once.
				setCurrentTool(tool, currTool);
			}
		}
		// After a release KeyModFunctions returns the move entry for the current modifiers.
		updateFunc(tool, EventType.MOUSE_RELEASE, e, null);
		updateCursor(tool);
	}
	
	private void updateFunc(T tool, EventType etype, MouseEvent mevt, KeyEvent kevt) {
		IToolFunction pr = d_getFunction.get(tool, etype, mevt, kevt);
		setCurrentTool(tool, pr);
	}
	
	
	public void setCurrentTool(T ct, IToolFunction tool) {
		setCurrentTool(ct, tool, true);
	}
	
	public void setCurrentTool(T ct, IToolFunction tool, boolean updateCursor) {
		// Selecting the same instance again does nothing: no cursor change and no repaint.
		if (tool == d_currentTool) {
			return;
		}
		if (tool == null) {
			tool = d_defaultTool;
		}
		d_currentTool = tool;
		if (updateCursor) {
			updateCursor(ct);
		}
		// Marks the surface dirty and repaints so drawing follows the newly selected function.
		ct.markNativeDirty();
		ct.repaintSurface();
	}
	
	private void updateCursor(T tool) {
		// May be null, for example from DefaultTool.
		Cursor cursor = d_currentTool.getCursor(tool);
		tool.setToolCursor(cursor);
		tool.showToolCursor();
	}
	
	@Override
	public Stream<? extends IToolFunction<T>> getWrappedFuncs(T toolT) {
		// Lets findFunc search through this composite into the supplier's functions.
		return d_getFunction.getAll();
	}

	@Override
	public void mouseEntered(T tool, MouseEvent e) {
		d_currentTool.mouseEntered(tool, e);
	}

	@Override
	public void mouseExited(T tool, MouseEvent e) {
		d_currentTool.mouseExited(tool, e);
	}

	@Override
	public String getStatusMessage(T tool) {
		return d_currentTool.getStatusMessage(tool);
	}
	
	@Override
	public boolean getStatusMessageAllowOverride(T tool) {
		return d_currentTool.getStatusMessageAllowOverride(tool);
	}
	
	@Override
	public boolean enableZoomAboutPoint(T tool) {
		return d_currentTool.enableZoomAboutPoint(tool);
	}
	
	/**
	 * Information on the built-in and/or custom snapping to use with this tool.
	 *
	 * @param tool the tool
	 * @return pair(snap mode, custom object snap filter), both may be null or empty (meaning no restrictions)
	 */
	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
		return d_currentTool.getSnapInfo(tool);
	}

	@Override
	public ISnapConstraint getSnapConstraint(T tool) {
		return d_currentTool.getSnapConstraint(tool);
	}

	@Override
	public ISnapConstraint getDefaultConstraint(T tool) {
		return d_currentTool.getDefaultConstraint(tool);
	}

	@Override
	public boolean animate(T panTool, IAnimSession session) {
		return d_currentTool.animate(panTool, session);
	}
	
	@Override
	public void mouseWheelMoved(T tool, MouseWheelEvent e) {
		d_currentTool.mouseWheelMoved(tool, e);
	}
	
	public static class KeyModFunctions<T extends CursorTool> implements IFuncSupplier<T> {
		/**
		 * Insertion order decides the order in which getAll, and so cancel and findFunc, visit
		 * functions.
		 */
		private final Map<Integer, IToolFunction<T>> d_eventToolMap = new LinkedHashMap<>();

		@Override
		public IToolFunction<T> get(T tool, EventType etype, MouseEvent mevt, KeyEvent kevt) {
			// Modifiers come from the mouse event, else the key event, else 0 as on ACTIVATE.
			// Shift is checked before Alt, so Shift+Alt gives the Shift entry.
			int mod = mevt != null ? mevt.getModifiersEx() : kevt != null ? kevt.getModifiersEx() : 0;
			final Supplier<IToolFunction<T>> getGesture = ()-> {
				if (shiftPressed(mod)) {
					return d_eventToolMap.get(SHIFT_EVENT_GESTURE);
				} else if (altPressed(mod)) {
					return d_eventToolMap.get(ALT_EVENT_GESTURE);
				} else {
					return d_eventToolMap.get(NULL_EVENT_GESTURE);
				}
			};
			final Supplier<IToolFunction<T>> getMove = ()-> {
				if (shiftPressed(mod)) {
					return d_eventToolMap.get(SHIFT_EVENT_MOVE);
				} else if (altPressed(mod)) {
					return d_eventToolMap.get(ALT_EVENT_MOVE);
				} else {
					return d_eventToolMap.get(NULL_EVENT_MOVE);
				}
			};
			// An unmapped key gives null, and setCurrentTool then falls back to DefaultTool; an
			// Alt press, for example, gives ALT_EVENT_GESTURE.
			switch (etype) {
				case MOUSE_PRESS: return getGesture.get();
				case MOUSE_CLICK:
					if (shiftPressed(mod)) {
						return d_eventToolMap.get(SHIFT_EVENT_CLICK);
					} else if (altPressed(mod)) {
						return d_eventToolMap.get(ALT_EVENT_CLICK);
					} else {
						return d_eventToolMap.get(NULL_EVENT_CLICK);
					}
				case MOUSE_RELEASE: return getMove.get();
				case KEY_PRESS:
				case KEY_RELEASE: return tool.isDragging() ? getGesture.get() : getMove.get();
				case ACTIVATE: return d_eventToolMap.get(NULL_EVENT_MOVE);
				default: assert false; return null;
			}
		}

		@Override
		public Stream<? extends IToolFunction<T>> getAll() {
			// distinct() keeps a function mapped to several events from being returned more than
			// once.
			return d_eventToolMap.values().stream().distinct();
		}

		private boolean shiftPressed(int eventModifiers) {
			// Tests the extended SHIFT_DOWN_MASK bit, matching getModifiersEx above.
			return (eventModifiers & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK;
		}
		
		private boolean altPressed(int eventModifiers) {
			return (eventModifiers & MouseEvent.ALT_DOWN_MASK) == MouseEvent.ALT_DOWN_MASK;
		}

		public void setEventTool(int event, IToolFunction<T> tool) {
			// A null function removes the mapping, so that event then falls back to DefaultTool.
			if (tool == null) {
				d_eventToolMap.remove(event);
			} else {
				d_eventToolMap.put(event, tool);
			}
		}
		
		public void setToolEvents(IToolFunction<T> tool, final int ... events) {
			for (int evt : events) {
				setEventTool(evt, tool);
			}
		}

		public boolean isAltMenuAccessEnabled() {
			// Alt menu access stays enabled only while no Alt key is mapped at all.
			return !d_eventToolMap.containsKey(ALT_EVENT_CLICK) &&
					!d_eventToolMap.containsKey(ALT_EVENT_GESTURE) &&
					!d_eventToolMap.containsKey(ALT_EVENT_MOVE);
		}
	}

	/**
	 * Fallback that ignores every mouse event, shows no cursor and draws nothing.
	 */
	private static class DefaultTool<T extends CursorTool> extends AToolFunction<T> {
		public DefaultTool() {
		}
		
		@Override
		public Cursor getCursor(T tool) {
			return null;
		}
		
		@Override
		public boolean isDrawable(T panTool) {
			return false;
		}
		
		@Override
		public boolean showDragGuides(T tool) {
			return false;
		}
		
		@Override
		public void mouseDragged(T tool, MouseEvent e) {
		}
		
		@Override
		public void mouseMoved(T tool, MouseEvent e) {
		}
		
		@Override
		public void mousePressed(T tool, MouseEvent e) {
		}
		
		@Override
		public void mouseReleased(T tool, MouseEvent e) {
		}
		
		@Override
		public void mouseEntered(T tool, MouseEvent e) {
		}
		
		@Override
		public void mouseExited(T tool, MouseEvent e) {
		}
	}
}
