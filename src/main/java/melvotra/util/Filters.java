package melvotra.util;

import java.util.Collection;
import java.util.function.Predicate;

/** Predicates that accept or reject objects by membership; acceptAll/rejectAll are the {@link Predicates} singletons. */
public class Filters
{
	public static <T> Predicate<T> acceptAll() { return Predicates.alwaysTrue(); }

	public static <T> Predicate<T> acceptAll(Class<T> type) { return Predicates.alwaysTrue(); }

	public static <T> Predicate<T> rejectAll() { return Predicates.alwaysFalse(); }

	public static <T> Predicate<T> rejectAll(Class<T> type) { return Predicates.alwaysFalse(); }

	/** @return a predicate true for the members of objs (by objs' own contains) */
	public static <T> Predicate<T> accept(Collection<? extends T> objs) {
		return objs::contains;
	}

	/** @return a predicate false for the members of objs */
	public static <T> Predicate<T> reject(Collection<?> objs) {
		return o -> !objs.contains(o);
	}

	public static <T> Predicate<T> and(Predicate<? super T> f1, Predicate<? super T> f2) { return Predicates.and(f1, f2); }

	public static <T> Predicate<T> or(Predicate<? super T> f1, Predicate<? super T> f2) { return Predicates.or(f1, f2); }
}
