package melvotra.scene3d;

/**
 * Times rendered frames: start() and stop() bracket one frame; getFPS() gives the
 * rate the recent frames took, i.e. how many such frames fit in a second.
 */
public class FPSTimer {

	private static final int NUM_FRAMES = 30;

	private final long[] d_frameNanos = new long[NUM_FRAMES];
	private int d_count = 0;
	private long d_start = -1;

	/** Marks the start of a frame. */
	public synchronized void start() {
		d_start = System.nanoTime();
	}

	/** Marks the end of the frame begun by the last start(); ignored without one. */
	public synchronized void stop() {
		if (d_start < 0) {
			return;
		}
		d_frameNanos[d_count++ % NUM_FRAMES] = System.nanoTime() - d_start;
		d_start = -1;
	}

	/** @return frames per second over the last frames timed, 0 if none was */
	public synchronized double getFPS() {
		int n = Math.min(d_count, NUM_FRAMES);
		long total = 0;
		for (int i = 0; i < n; ++i) {
			total += d_frameNanos[i];
		}
		return n == 0 ? 0 : n * 1e9 / Math.max(total, 1);
	}

}
