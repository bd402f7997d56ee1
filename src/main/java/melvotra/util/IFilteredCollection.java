package melvotra.util;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A read-only view of the elements of a collection that pass a filter.
 *
 * @param <T> element type
 */
public interface IFilteredCollection<T> extends Collection<T> {
	/** @return the filter elements must pass */
	Predicate<? super T> getFilter();
}
