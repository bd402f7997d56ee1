package melvotra.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe source of unique, positive integer keys. 0 is never handed out,
 * so it can stand for "no object".
 */
public class KeyGenerator {

	private final AtomicInteger d_last = new AtomicInteger();

	/** @return a key not returned before by this generator */
	public Integer nextKey() {
		return d_last.incrementAndGet();
	}

}
