package melvotra.util;

import java.util.concurrent.Semaphore;

/**
 * Try-with-resources holder for a non-blocking acquire. Check isValid before using the protected
 * resource.
 */
public class SemaphoreLock implements AutoCloseable {
	private final Semaphore d_lock;
	private final int d_numPermits;

	//whether this was locked
	private boolean d_valid;
	
	/**
	 * Returns whether run ran. It is skipped, not waited for, when permits are unavailable.
	 */
	public static boolean whileHeld(Semaphore semaphore, Runnable run) {
		boolean invoked = false;
		try (SemaphoreLock lock = new SemaphoreLock(semaphore)) {
			if (lock.isValid()) { run.run(); invoked = true; }
		}
		return invoked;
	}
	
	/** Construct a lock on a semaphore */
	public SemaphoreLock(Semaphore semaphore) { 
		this(semaphore, 1);
	}
	
	/** Construct a lock on a semaphore with a specific number of permits */
	public SemaphoreLock(Semaphore semaphore, int numPermits) { 
		// A null semaphore counts as held, and close then releases nothing.
		d_lock = semaphore;
		d_numPermits = numPermits;
		//lock does not have to be set, acquisition failing is non-fatal
		d_valid = d_lock == null || d_lock.tryAcquire(numPermits);
	}
	
	public boolean isValid() { return d_valid; }
	
	@Override
	public void close() {
		// Clearing d_valid keeps a second close from releasing permits twice.
		if (d_valid && d_lock != null) {
			d_lock.release(d_numPermits);
			d_valid = false;
		}
	}
}
