package melvotra.util;

import java.util.Comparator;

/**
 * Range of valid values of some type: an optional lower and upper bound, each inclusive or
 * exclusive, ordered by a comparator. An unbounded range accepts every value.
 * Subclasses (DoubleVR, IntVR, ...) give typed factories.
 * @param <T> type of the values
 */
public class ValueRange<T> {
	private static final ValueRange<Object> s_unbounded = new ValueRange<>(null, null, true, true, null);

	public final T min;
	public final T max;
	public final boolean minInclusive;
	public final boolean maxInclusive;
	protected final Comparator<? super T> d_cmp;

	/**
	 * @param min lower bound, or null if unbounded below
	 * @param max upper bound, or null if unbounded above
	 * @param cmp order of the values (may be null only if both bounds are null)
	 */
	protected ValueRange(T min, T max, boolean minInclusive, boolean maxInclusive, Comparator<? super T> cmp) {
		this.min = min;
		this.max = max;
		this.minInclusive = minInclusive;
		this.maxInclusive = maxInclusive;
		d_cmp = cmp;
	}

	/** Range accepting every value. */
	@SuppressWarnings("unchecked")
	public static <T> ValueRange<T> unbounded() {
		return (ValueRange<T>) s_unbounded;
	}

	public boolean isBounded() {
		return min != null || max != null;
	}

	/** Whether the value lies in this range (null is always accepted). */
	public boolean contains(T val) {
		if (val == null)
			return true;
		if (min != null) {
			int c = d_cmp.compare(val, min);
			if (c < 0 || (c == 0 && !minInclusive))
				return false;
		}
		if (max != null) {
			int c = d_cmp.compare(val, max);
			if (c > 0 || (c == 0 && !maxInclusive))
				return false;
		}
		return true;
	}

	/** The value itself if it lies in the range, else the nearest bound. */
	public T clampValue(T val) {
		if (val == null)
			return null;
		if (min != null && d_cmp.compare(val, min) < 0)
			return min;
		if (max != null && d_cmp.compare(val, max) > 0)
			return max;
		return val;
	}
}
