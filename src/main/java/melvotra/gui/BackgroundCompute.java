package melvotra.gui;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** A computation run off the event thread whose result is handed to the event thread, e.g. a search
 * that is restarted whenever its query changes: starting a new one cancels (interrupts) the old one,
 * whose result is then dropped. If the result takes long, a "busy" action runs on the event thread first.
 *
 * @param <T> result type
 */
public class BackgroundCompute<T>
{
	private static final Logger LOGGER = Logger.getLogger(BackgroundCompute.class.getName());

	private static final ScheduledExecutorService s_executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "BackgroundCompute");
		t.setDaemon(true);
		return t;
	});

	private volatile boolean d_cancelled = false;
	private Future<?> d_future;
	private Timer d_busyTimer;

	private BackgroundCompute() {
	}

	/**
	 * Starts a computation.
	 *
	 * @param delayMs wait before computing (lets a quick succession of starts cancel each other cheaply)
	 * @param compute the computation, run on a background thread; may stop with a CancellationException
	 * 		when interrupted
	 * @param onDone receives the result on the event thread, unless cancelled
	 * @param busyAfterMs time after which onBusy runs if the result is not there yet
	 * @param onBusy run on the event thread while waiting, may be null
	 * @return the handle to cancel the computation
	 */
	public static <T> BackgroundCompute<T> start(long delayMs, Supplier<? extends T> compute, Consumer<? super T> onDone,
			long busyAfterMs, Runnable onBusy) {
		final BackgroundCompute<T> bc = new BackgroundCompute<>();
		if(onBusy != null) {
			bc.d_busyTimer = new Timer((int)busyAfterMs, e -> {
				if(!bc.d_cancelled) {
					onBusy.run();
				}
			});
			bc.d_busyTimer.setRepeats(false);
			bc.d_busyTimer.start();
		}
		bc.d_future = s_executor.schedule(() -> {
			if(bc.d_cancelled) {
				return;
			}
			final T result;
			try {
				result = compute.get();
			}
			catch(CancellationException e) {
				return;
			}
			catch(RuntimeException e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
				SwingUtilities.invokeLater(bc::stopBusy);
				return;
			}
			SwingUtilities.invokeLater(() -> {
				bc.stopBusy();
				if(!bc.d_cancelled) {
					onDone.accept(result);
				}
			});
		}, delayMs, TimeUnit.MILLISECONDS);
		return bc;
	}

	/** Stops the computation (interrupting it) and drops its result. */
	public void cancel() {
		d_cancelled = true;
		d_future.cancel(true);
		SwingUtilities.invokeLater(this::stopBusy);
	}

	private void stopBusy() {
		if(d_busyTimer != null) {
			d_busyTimer.stop();
		}
	}
}
