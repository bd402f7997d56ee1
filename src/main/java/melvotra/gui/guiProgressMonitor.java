package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import melvotra.Intl;
import melvotra.util.TaskProgress;

/**An EventQueue-based wrapper around a {@link TaskProgress} object.
* Pops up a dialog showing the progress of a task once it has run longer than a given delay.
* @see TaskProgress
*/
public class guiProgressMonitor
{
	/**<i>Default Task Delay</i>: 500 ms
	*/
	public static final int DEFAULT_DELAY_MS = 500;

	private final Window d_parent;
	private final boolean d_modal;
	private final String d_title;
	private final TaskProgress d_progress;
	private MonitorDlg d_dialog;
	private Timer d_showTimer;
	private int d_delayMS;
	private boolean d_confirmOnCancel;
	private Consumer<guiDialog> d_cancel;
	private String d_cancelText;

	/**Constructs a <code>guiProgressMonitor</code> to monitor the progress of the specified task.
	 * If the task is still running after 500 ms, a dialog will pop up to show the progress.
	 * @param parent the parent window
	 * @param title the title of the dialog
	 * @param modal if true the dialogs should be modal (blocking interaction to underlying Windows while active)
	 * @param progress a TaskProgress object created for the task
	 * @see TaskProgress
	 */
	public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress) {
		this(parent, title, modal, progress, DEFAULT_DELAY_MS);
	}

	/**Constructs a <code>guiProgressMonitor</code> to monitor the progress of the specified task.
	 * If the task is still running after the specified delay, a dialog will pop up to show the progress.
	 * @param parent the parent window
	 * @param title the title of the dialog
	 * @param modal if true the dialogs should be modal (blocking interaction to underlying Windows while active)
	 * @param progress a TaskProgress object created for the task
	 * @param delayMS the length of time in milliseconds before popping up the dialog, or 0 or less if the dialog should be shown immediately
	 * @see TaskProgress
	 */
	public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress, int delayMS) {
		this(parent, title, modal, progress, delayMS, false);
	}

	/**Constructs a <code>guiProgressMonitor</code> to monitor the progress of the specified task.
	 * If the task is still running after the specified delay, a dialog will pop up to show the progress.
	 * @param parent the parent window
	 * @param title the title of the dialog
	 * @param modal if true the dialogs should be modal (blocking interaction to underlying Windows while active)
	 * @param progress a TaskProgress object created for the task
	 * @param delayMS the length of time in milliseconds before popping up the dialog, or 0 or less if the dialog should be shown immediately
	 * @param confirmOnCancel whether or not to ask the user to confirm when canceling a running task
	 * @see TaskProgress
	 */
	public guiProgressMonitor(Window parent, String title, boolean modal, TaskProgress progress, int delayMS, boolean confirmOnCancel) {
		d_modal = modal;
		d_title = title;
		d_parent = parent;
		d_progress = progress;
		d_delayMS = delayMS;
		d_confirmOnCancel = confirmOnCancel;
		d_cancel = d -> progress.cancel();
	}

	/**Sets the operation on the dialog's Cancel button. By default it is set to <code>d -> progress.cancel()</code>
	 * @param cancel the operation to run, given the dialog
	 * @see TaskProgress#cancel()
	 */
	public void setCancelOp(Consumer<guiDialog> cancel) {
		d_cancel = cancel;
	}

	/**Sets whether or not to show a yes/no dialog when canceling a running task
	 * @param confirm if true a confirmation will be required
	 */
	public void setConfirmOnCancel(boolean confirm) {
		d_confirmOnCancel = confirm;
	}

	/**Gets whether setConfirmOnCancel() has been set to true
	 * @return true if it will show a confirmation dialog
	 */
	public boolean getConfirmOnCancel() {
		return d_confirmOnCancel;
	}

	/**Set the amount of time to wait before automatically popping up the progress dialog. Applies to the next task
	 */
	public void setPopupDelay(int delayMS) {
		// Read by beginEventThread, so a change takes effect on the next begin().
		d_delayMS = delayMS;
	}

	/**Gets where setPopupDelay() has been set to
	 * @return the value in ms
	 */
	public int getPopupDelay() {
		return d_delayMS;
	}

	/**Set the text of the Cancel button
	 * @param cancelText the button text
	 */
	public void setCancelText(String cancelText) {
		if(d_dialog != null) {
			// Updates a dialog already shown; the stored text also applies to dialogs created
			// later.
			d_dialog.getButton(guiDialog.CANCEL).setText(cancelText);
		}
		d_cancelText = cancelText;
	}

	/**Runs a task in the background while showing its progress. A thin wrapper around {@link #begin()} and {@link #end()}
	 * @param task the task that will be performed; a CancellationException is rethrown as is, any other exception as an ExecutionException
	 */
	public void exec(PMRunnable task) throws ExecutionException {
		exec(()->{
			task.run();
			return null;
		});
	}

	/**Runs a task in the background while showing its progress. A thin wrapper around {@link #begin()} and {@link #end()}
	 * @param <T> generic return type
	 * @param task the task that will be performed; a CancellationException is rethrown as is, any other exception as an ExecutionException
	 * @return any value returned by the task
	 */
	public <T> T exec(Callable<T> task) throws ExecutionException {
		// SecondaryLoop.enter must run on the event thread to keep events flowing while the caller
		// waits.
		if(!EventQueue.isDispatchThread()) throw new IllegalThreadStateException();
		Toolkit tk = Toolkit.getDefaultToolkit();
		EventQueue eq = tk.getSystemEventQueue();
		SecondaryLoop loop = eq.createSecondaryLoop();
		// Single-element arrays let the worker thread hand the result or the exception back to
		// this method.
		Throwable[] caughtExc = {null};
		Object[] result = {null};
		Runnable execTask = () -> {
			try {
				// Called on the worker thread; begin and end queue their work on the event thread.
				begin();
				result[0] = task.call();
			}
			catch(Throwable t) {
				caughtExc[0] = t;
			}
			finally {
				// end and loop.exit sit in finally, so a throwing task still closes the dialog.
				// Otherwise enter() would never return.
				end();
				loop.exit();
			}
		};
		Application app = Application.getApp();
		if(app != null) {
			app.beginWaitCursor();
		}
		new Thread(execTask).start();
		// Blocks this call but keeps dispatching events, so the dialog, its timers and repaints
		// keep running while the task works.
		loop.enter();
		if(app != null) {
			app.endWaitCursor();
		}
		if(caughtExc[0] != null) {
			// A cancellation is rethrown unwrapped, so callers can tell a user cancel from a
			// failure.
			if(caughtExc[0] instanceof CancellationException) {
				throw (CancellationException)caughtExc[0];
			}
			throw new ExecutionException(caughtExc[0]);
		}
		return (T)result[0];
	}

	/**Notifies the <code>guiProgressMonitor</code> that the operation is beginning. Pops up a dialog to show the progress or begins the delay timer. If already started, the call is ignored
	 */
	public void begin() {
		run(new Runnable() {
			@Override
			public void run() {
				guiProgressMonitor.this.beginEventThread();
			}
		});
	}

	private void beginEventThread() {
		// Ignores begin while a show timer is pending or a dialog is up.
		if(d_showTimer == null && d_dialog == null) {
			if(d_delayMS <= 0) {
				showDialog();
			}
			else {
				d_showTimer = new Timer(d_delayMS, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// After the delay the dialog appears only if the task is still running, so
						// short tasks never show it.
						if(guiProgressMonitor.this.d_progress == null || guiProgressMonitor.this.d_progress.isRunning()) {
							showDialog();
						}
					}
				});
				d_showTimer.setRepeats(false);
				d_showTimer.start();
			}
		}
	}

	private void showDialog() {
		d_dialog = new MonitorDlg(d_parent, d_title, d_progress, this);
		// The window close button does nothing; closing goes through the Cancel validator.
		d_dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		d_dialog.setCancelValidator(dlg -> {
			// Confirmation is asked only while the task is still running.
			if(d_confirmOnCancel && d_progress.isRunning()) {
				int opt = JOptionPane.showConfirmDialog(d_dialog, Intl.intl("Are you sure you want to cancel?"), Intl.intl("Cancel?"), JOptionPane.YES_NO_OPTION);
				if(opt != JOptionPane.YES_OPTION) {
					return false;
				}
			}
			d_cancel.accept(dlg);
			return true;
		});
		if(d_cancelText != null) {
			d_dialog.getButton(guiDialog.CANCEL).setText(d_cancelText);
		}
		if(d_modal) {
			d_dialog.doModal();
		}
		else {
			d_dialog.doModeless();
		}
	}

	/**Notifies the <code>guiProgressMonitor</code> that the operation is complete. Hides the dialog if shown and stops the delay timer
	 */
	public void end() {
		run(new Runnable() {
			@Override
			public void run() {
				guiProgressMonitor.this.endEventThread();
			}
		});
	}

	private void endEventThread() {
		if(d_dialog != null) {
			if(!EventQueue.isDispatchThread()) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						guiProgressMonitor.this.d_dialog.setVisible(false);
					}
				});
			}
			else {
				d_dialog.setVisible(false);
				d_dialog = null;
			}
		}
		if(d_showTimer != null) {
			d_showTimer.stop();
			d_showTimer = null;
		}
	}

	/**
	 * Runs at once on the event thread, otherwise queues the work, so begin and end may be called
	 * from any thread but can take effect later.
	 */
	private void run(Runnable runner) {
		if(!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(runner);
		}
		else {
			runner.run();
		}
	}

	private static class MonitorDlg
		extends guiDialog
	{
		private static final long serialVersionUID = 1L;
		private final guiLabel d_messageLbl;
		private final JProgressBar d_progBar;
		private final TaskProgress d_progress;
		private final guiProgressMonitor d_guiProgressMonitor;

		/**Creates the progress dialog with only a Cancel button
		 */
		public MonitorDlg(Window parent, String title, TaskProgress progress, guiProgressMonitor monitor) {
			super(parent, title, guiDialog.CANCEL);

			d_progress = progress;
			d_guiProgressMonitor = monitor;

			Icon icon = UIManager.getIcon("OptionPane.informationIcon");
			guiLabel iconLbl = new guiLabel(icon);
			// The label is measured with sample text to get a real row height, then cleared, so an
			// empty message doesn't collapse the row.
			d_messageLbl = new guiLabel("testtext");
			d_messageLbl.setMinimumSize(new Dimension(200, d_messageLbl.getPreferredSize().height));
			d_messageLbl.setText("");
			d_progBar = new JProgressBar();
			int height = d_progBar.getPreferredSize().height;
			d_progBar.setPreferredSize(new Dimension(200, height > 12 ? height : 12));

			guiPanel iconPanel = new guiPanel(new BorderLayout());
			iconPanel.add(iconLbl, BorderLayout.NORTH);

			guiPanel messagePanel = new guiPanel();
			messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));

			GridBagHelper gb = new GridBagHelper(messagePanel);
			gb.addFilledRow(d_messageLbl);
			gb.addFilledRow(d_progBar);

			guiPanel cp = getDialogPane();
			cp.setLayout(new BorderLayout());
			cp.add(iconPanel, BorderLayout.WEST);
			cp.add(messagePanel, BorderLayout.CENTER);

			setResizable(true);

			// 66/4 is integer division, giving 16 ms, roughly 60 updates a second.
			Timer updateTimer = new Timer(66/4, (e)->{
				update();
			});
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					// Stops polling once the dialog is closed; otherwise the timer keeps firing on
					// a dead dialog.
					updateTimer.stop();
				}
			});
			updateTimer.start();

			update();
		}

		public void update() {
			// Polling is how the dialog notices the task ended. The rest of this update still
			// runs.
			if(!d_progress.isRunning()) {
				d_guiProgressMonitor.end();
			}
			int[] progress = d_progress.getProgress();
			// Null progress means unknown length. Otherwise {current, max}, e.g. {30, 120} paints
			// 25%.
			if(progress == null) {
				d_progBar.setStringPainted(false);
				d_progBar.setIndeterminate(true);
			}
			else {
				d_progBar.setStringPainted(true);
				d_progBar.setIndeterminate(false);
				d_progBar.setMaximum(progress[1]);
				d_progBar.setValue(progress[0]);
			}

			d_messageLbl.setText(d_progress.getMessage());
			Dimension preferred = getPreferredSize();
			Dimension current = getSize();
			// Only grows the dialog, so a size the user enlarged is kept.
			if(preferred.getWidth() > current.getWidth() || preferred.getHeight() > current.getHeight()) {
				pack();
			}
			repaint();
		}
	}

	public interface PMRunnable
	{
		public abstract void run() throws Exception;
	}

}
