package melvotra.util;

/** A stopwatch: {@link #curr()} is the time in seconds since the timer was made. */
public class theTimer
{
	private final long d_start = System.nanoTime();

	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
