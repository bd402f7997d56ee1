package melvotra.gui;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/** The application's frame. Closing it runs its close command if it has one, else closes it
 * (see {@link #close()}). It remembers its last normal (not maximized) bounds for the preferences.
 */
public class guiFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	/** What the preferences keep of a frame. */
	public static class FrameProps {
		/** bounds of the frame when last in the normal state, null if never shown */
		public Rectangle lastBounds;
		/** extended state (normal or maximized) */
		public int lastExtendedState;
	}

	private Command d_closeCmd;
	private View d_view;
	private Rectangle d_normalBounds;

	public guiFrame() {
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				rememberBounds();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				rememberBounds();
			}
		});
	}

	private void rememberBounds() {
		if(getExtendedState() == NORMAL && isShowing()) {
			d_normalBounds = getBounds();
		}
	}

	/** Sets the command run when the user closes the frame, instead of closing it. */
	public void setCloseCommand(Command cmd) {
		d_closeCmd = cmd;
	}

	public View getView() {
		return d_view;
	}

	public void setView(View view) {
		d_view = view;
	}

	/** Sizes the frame to the given part of the screen's width and height. */
	public void setSize(double ratio) {
		Rectangle screen = getGraphicsConfiguration().getBounds();
		setSize((int)(screen.width * ratio), (int)(screen.height * ratio));
	}

	/** Centers the frame on the screen. */
	public void center() {
		setLocationRelativeTo(null);
	}

	/** Closes the frame: runs its close command if it has one, else disposes it and removes it from the application.
	 * @return true if the frame was closed
	 */
	public boolean close() {
		if(d_closeCmd != null) {
			d_closeCmd.execute();
			return true;
		}
		dispose();
		Application.getAppOptional().ifPresent(app -> app.removeFrame(this));
		return true;
	}

	public FrameProps getFrameProps() {
		FrameProps props = new FrameProps();
		props.lastBounds = d_normalBounds;
		props.lastExtendedState = (getExtendedState() & Frame.MAXIMIZED_BOTH);
		return props;
	}
}
