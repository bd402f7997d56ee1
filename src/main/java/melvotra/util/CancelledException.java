package melvotra.util;

/**
 * Thrown when the user cancels an operation (a dialog, a long task) before it is done.
 */
public class CancelledException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelledException() {
		super("Cancelled");
	}
}
