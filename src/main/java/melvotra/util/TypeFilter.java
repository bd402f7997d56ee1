package melvotra.util;

import java.util.function.Predicate;

/** Accepts the instances of a type. */
public class TypeFilter<T> implements Predicate<T>
{
	private final Class<?> d_type;

	public TypeFilter(Class<?> type) {
		d_type = type;
	}

	@Override
	public boolean test(T obj) {
		return d_type.isInstance(obj);
	}
}
