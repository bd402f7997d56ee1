package melvotra.util;

/**
 * Holds a value that may be null, where (unlike Optional) null is a value in its own right,
 * e.g. a remembered choice of "none".
 *
 * @param <T> value type
 */
public final class Nullable<T> {
	public final T val;

	private Nullable(T val) {
		this.val = val;
	}

	public static <T> Nullable<T> of(T val) {
		return new Nullable<>(val);
	}
}
