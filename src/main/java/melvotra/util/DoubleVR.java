package melvotra.util;

/** Range of valid double values.
 */
public class DoubleVR extends ValueRange<Double> {
	private static final DoubleVR s_unbounded = new DoubleVR(null, null, true, true);

	protected DoubleVR(Double min, Double max, boolean minInclusive, boolean maxInclusive) {
		super(min, max, minInclusive, maxInclusive, Double::compare);
	}

	/** Range accepting every value. */
	public static DoubleVR unbounded() {
		return s_unbounded;
	}

	/** Range from min to max, both inclusive. */
	public static DoubleVR between(double min, double max) {
		return new DoubleVR(min, max, true, true);
	}

	/** Range of the values greater than or equal to min. */
	public static DoubleVR ge(double min) {
		return above(min, true);
	}

	/** Range of the values above min (or equal to it if inclusive). */
	public static DoubleVR above(double min, boolean inclusive) {
		return new DoubleVR(min, null, inclusive, true);
	}
}
