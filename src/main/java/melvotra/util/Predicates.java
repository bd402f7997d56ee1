package melvotra.util;

import java.util.function.Predicate;

/** Shared predicates; {@link #alwaysTrue(Predicate)} and {@link #alwaysFalse(Predicate)} recognise them, so callers can skip filtering. */
@SuppressWarnings("unchecked")
public class Predicates
{
	private static final Predicate<Object> ALWAYS_TRUE = o -> true;
	private static final Predicate<Object> ALWAYS_FALSE = o -> false;

	public static <T> Predicate<T> alwaysTrue() { return (Predicate<T>)ALWAYS_TRUE; }

	public static <T> Predicate<T> alwaysFalse() { return (Predicate<T>)ALWAYS_FALSE; }

	/** @return whether p is the shared {@link #alwaysTrue()} predicate */
	public static boolean alwaysTrue(Predicate<?> p) { return p == ALWAYS_TRUE; }

	/** @return whether p is the shared {@link #alwaysFalse()} predicate */
	public static boolean alwaysFalse(Predicate<?> p) { return p == ALWAYS_FALSE; }

	/** Conjunction that keeps the shared predicates recognisable. */
	public static <T> Predicate<T> and(Predicate<? super T> p1, Predicate<? super T> p2) {
		if (alwaysFalse(p1) || alwaysFalse(p2)) return alwaysFalse();
		if (alwaysTrue(p1)) return (Predicate<T>)p2;
		if (alwaysTrue(p2)) return (Predicate<T>)p1;
		return o -> p1.test(o) && p2.test(o);
	}

	/** Disjunction that keeps the shared predicates recognisable. */
	public static <T> Predicate<T> or(Predicate<? super T> p1, Predicate<? super T> p2) {
		if (alwaysTrue(p1) || alwaysTrue(p2)) return alwaysTrue();
		if (alwaysFalse(p1)) return (Predicate<T>)p2;
		if (alwaysFalse(p2)) return (Predicate<T>)p1;
		return o -> p1.test(o) || p2.test(o);
	}
}
