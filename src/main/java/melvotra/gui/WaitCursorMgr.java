package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Shows the wait cursor over a window and blocks its mouse input while work is going on.
 * Calls to begin and end nest; every manager of the same window shares one count.
 */
public class WaitCursorMgr
{
	/** delay of {@link #beginWaitCursor(boolean)} before the cursor changes, in ms */
	public static final int DEF_DELAY = 300;

	/** The wait state of one window, kept on its root pane. */
	private static class State {
		private final JRootPane d_root;
		private final JComponent d_blocker = new JComponent() {
			private static final long serialVersionUID = 1L;
		};
		private Component d_oldGlass;
		private Timer d_timer;
		private volatile int d_count = 0;

		State(JRootPane root) {
			d_root = root;
			d_blocker.addMouseListener(new MouseAdapter() {});
			d_blocker.addMouseMotionListener(new MouseAdapter() {});
		}

		void begin(int delay) {
			if(++d_count > 1) {
				return;
			}
			d_oldGlass = d_root.getGlassPane();
			d_blocker.setCursor(Cursor.getDefaultCursor());
			d_root.setGlassPane(d_blocker);
			d_blocker.setVisible(true);
			d_timer = new Timer(delay, e -> d_blocker.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
			d_timer.setRepeats(false);
			d_timer.start();
		}

		void end() {
			if(d_count == 0 || --d_count > 0) {
				return;
			}
			d_timer.stop();
			d_blocker.setVisible(false);
			d_root.setGlassPane(d_oldGlass);
		}
	}

	private final JRootPane d_root;

	/**
	 * @param window a window, i.e. a {@link RootPaneContainer}
	 */
	public WaitCursorMgr(Container window) {
		d_root = ((RootPaneContainer)window).getRootPane();
	}

	private State state() {
		State s = (State)d_root.getClientProperty(State.class);
		if(s == null) {
			s = new State(d_root);
			d_root.putClientProperty(State.class, s);
		}
		return s;
	}

	private void onEdt(Runnable r) {
		if(SwingUtilities.isEventDispatchThread()) {
			r.run();
		}
		else {
			SwingUtilities.invokeLater(r);
		}
	}

	/** Shows the wait cursor at once. */
	public void beginWaitCursor() {
		beginWaitCursor(0);
	}

	/** Shows the wait cursor, after {@link #DEF_DELAY} ms if delay is true. */
	public void beginWaitCursor(boolean delay) {
		beginWaitCursor(delay ? DEF_DELAY : 0);
	}

	/** Blocks input at once and shows the wait cursor after the given delay, in ms. */
	public void beginWaitCursor(int delay) {
		onEdt(() -> state().begin(delay));
	}

	public void endWaitCursor() {
		onEdt(() -> state().end());
	}

	/** @return true while a wait is going on */
	public boolean isInputBlocked() {
		return state().d_count > 0;
	}
}
