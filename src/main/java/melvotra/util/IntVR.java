package melvotra.util;

/** Range of valid integer values.
 */
public class IntVR extends ValueRange<Integer> {
	private static final IntVR s_unbounded = new IntVR(null, null, true, true);

	protected IntVR(Integer min, Integer max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive, Integer::compare);
	}

	/** Range accepting every integer. */
	public static IntVR unbounded() {
		return s_unbounded;
	}

	/** Range from min to max, each bound inclusive or not. */
	public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
		return new IntVR(min, max, minInclusive, maxInclusive);
	}

	/** Range of the values above min (or equal to it if inclusive). */
	public static IntVR above(int min, boolean inclusive) {
		return new IntVR(min, null, inclusive, true);
	}
}
