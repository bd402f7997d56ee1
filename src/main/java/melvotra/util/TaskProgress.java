package melvotra.util;

/** Progress of a task running in another thread, shared between the task and whoever shows it
 * (see {@link melvotra.gui.guiProgressMonitor}). The task reports its progress and message;
 * the task is running until it is cancelled, by the user or by the task itself when finished.
 */
public class TaskProgress
{
	private volatile boolean d_running = true;
	private volatile int[] d_progress = null;
	private volatile String d_message = "";

	/** @return true until {@link #cancel()} is called */
	public boolean isRunning() {
		return d_running;
	}

	/** Stops the task: the task should check {@link #isRunning()} and end. */
	public void cancel() {
		d_running = false;
	}

	/** @return {done, total}, or null if the progress is not known */
	public int[] getProgress() {
		return d_progress;
	}

	/** Reports the progress.
	 * @param done the amount of work done
	 * @param total the total amount of work
	 */
	public void setProgress(int done, int total) {
		d_progress = new int[] {done, total};
	}

	public String getMessage() {
		return d_message;
	}

	public void setMessage(String message) {
		d_message = message == null ? "" : message;
	}
}
