package melvotra.util;

/**
 * A predicate of two ints.
 */
@FunctionalInterface
public interface BiIntPredicate {
	boolean test(int a, int b);
}
