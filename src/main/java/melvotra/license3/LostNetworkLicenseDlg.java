/*
 * Shows a modal dialog after a network license is lost and retries the license on its own every 15
 * seconds while a progress bar fills toward the next attempt. A java.util.Timer ticks every 30 ms
 * on its own thread, computes how much of the current retry period has passed, and hands the bar
 * update to the Swing event thread. A retry can come from the Retry button or from the timer once
 * the deadline passes; success sets d_retrySuccess and closes the dialog. Closing cancels the
 * timer and runs the exit callback unless a retry succeeded.
 */
package melvotra.license3;

import com.formdev.flatlaf.FlatLightLaf;
import com.reprisesoftware.rlm.RlmException;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import melvotra.Intl;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class LostNetworkLicenseDlg extends guiDialog {
	public static void main(String[] args) throws Exception {
		FlatLightLaf.installLafInfo();
		UIManager.setLookAndFeel(FlatLightLaf.class.getName());
		var licMan = new LicenseManager("PyroSim", "<>", "2024.02", Optional.empty(), Collections.emptyList());
		licMan.startLM("C:\\ProgramData\\PyroSim\\license");
		LostNetworkLicenseDlg dlg = new LostNetworkLicenseDlg(null, "PyroSim (Unlicensed)", () -> System.out.println("retry"), () -> System.exit(0));
		dlg.doModal();
		System.exit(0);
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Length of one retry period; it sets both the automatic retry interval and the scale of the
	 * progress bar.
	 */
	private static final long RETRY_FREQ_MS = Duration.ofSeconds(15).toMillis();
	public interface RetryFunc {
		/** Try starting LM. Throws exception on failure */
		void retry() throws RlmException;
	}
	private final Runnable d_exitFunc;
	private final RetryFunc d_retryFunc;
	/**
	 * Wall-clock time in milliseconds of the next automatic retry; retry() moves it forward after
	 * every attempt, whether it passed or failed.
	 */
	private long d_tNextRetry;
	private Timer d_timer;
	/**
	 * Read by closeDialog to decide whether closing means giving up, which runs the exit callback,
	 * or recovery.
	 */
	private boolean d_retrySuccess;

	public LostNetworkLicenseDlg(Window owner, String title, RetryFunc retryFunc, Runnable exitFunc) {
		super(owner, title, guiDialog.CLOSE);

		d_exitFunc = exitFunc;
		d_retryFunc = retryFunc;
		d_tNextRetry = System.currentTimeMillis() + RETRY_FREQ_MS;
		d_retrySuccess = false;

		setResizable(true);
		// The standard close button is relabelled, so pressing it closes the window and runs the
		// exit callback unless a retry has already succeeded.
		getButton(guiDialog.CLOSE).setText(Intl.intl("Exit"));
		JButton btnRetry = new JButton(Intl.intl("Retry"));
		btnRetry.addActionListener(evt -> retry());
		addButton(btnRetry);


		guiPanel dlgPane = getDialogPane();
		dlgPane.setLayout(new MigLayout("insets 0 0 0 0, gap 12, fillx"));

		final Icon warnIco = UIManager.getIcon("OptionPane.warningIcon");
		if (warnIco != null) {
			dlgPane.add(new guiLabel(warnIco), "span 1 2");
		}

		guiLabel header = new guiLabel(String.format(Intl.intl("Network License Lost")));
		dlgPane.add(header, "wrap");

		JProgressBar pbar = new JProgressBar(0, 100);
		pbar.setString("");
		pbar.setStringPainted(true);
		dlgPane.add(pbar, "growx");

		final long animTick = 30;
		d_timer = new Timer();
		d_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Milliseconds left until the deadline; zero or less means the period is over and
				// an attempt is due.
				long msRetry = d_tNextRetry - System.currentTimeMillis();
				if (msRetry <= 0) {
					retry();
				} else {
					// Fraction of the period already elapsed, scaled to 0..100; e.g. 6000 ms left
					// of 15000 gives 100 - 0.4*100 = 60, and the clamp keeps clock jumps inside
					// the bar's range.
					int value = Math.clamp((int)(pbar.getMaximum() - msRetry/(double)RETRY_FREQ_MS * pbar.getMaximum()), pbar.getMinimum(), pbar.getMaximum());
					// The timer runs on its own thread, so the Swing component is updated through
					// the event queue.
					EventQueue.invokeLater(() -> pbar.setValue(value));
				}
			}
		}, animTick, animTick);

		// Covers closing by any route, including the window's own close control, so the timer is
		// stopped and the exit decision is always made.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent evt) {
				closeDialog();
			}
		});
	}

	private void closeDialog() {
		// Stops the animation and automatic retries before the dialog goes away.
		d_timer.cancel();
		if (!d_retrySuccess) {
			d_exitFunc.run();
		}
		dispose();
	}

	private void retry() {
		try {
			d_retryFunc.retry();
			// The flag must be set before closeDialog so that a successful retry does not run the
			// exit callback.
			d_retrySuccess = true;
			closeDialog();
		} catch (Exception e) {
			// A failed attempt only prints the stack trace; the dialog stays open and the timer
			// tries again in the next period.
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, restarting the countdown so the bar begins again
			// from empty.
			d_tNextRetry = System.currentTimeMillis() + RETRY_FREQ_MS;
		}
	}

}
