package melvotra.util;

/**
 * An int that lambdas can change.
 */
public class MutableInt {
	public int val;

	public MutableInt(int val) {
		this.val = val;
	}
}
