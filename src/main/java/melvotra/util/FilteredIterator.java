package melvotra.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/** Iterates the elements of another iterator that are of a type and pass a filter. */
public class FilteredIterator<T> implements Iterator<T>
{
	private final Iterator<?> d_it;
	private final Class<T> d_type;
	private final Predicate<? super T> d_filter;
	private T d_next;
	private boolean d_hasNext;

	public FilteredIterator(Iterator<?> it, Class<T> type, Predicate<? super T> filter) {
		d_it = it;
		d_type = type;
		d_filter = filter;
	}

	@Override
	public boolean hasNext() {
		while (!d_hasNext && d_it.hasNext()) {
			Object o = d_it.next();
			if (d_type.isInstance(o) && d_filter.test(d_type.cast(o))) {
				d_next = d_type.cast(o);
				d_hasNext = true;
			}
		}
		return d_hasNext;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		d_hasNext = false;
		T result = d_next;
		d_next = null;
		return result;
	}
}
