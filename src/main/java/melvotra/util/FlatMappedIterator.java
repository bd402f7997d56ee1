package melvotra.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/** Iterates, in order, the elements of the iterators that a function maps each source element to */
public class FlatMappedIterator<S, T> implements Iterator<T> {
	private final Iterator<? extends S> d_source;
	private final Function<? super S, ? extends Iterator<? extends T>> d_map;
	private Iterator<? extends T> d_current = Collections.emptyIterator();

	public FlatMappedIterator(Iterator<? extends S> source, Function<? super S, ? extends Iterator<? extends T>> map) {
		d_source = source;
		d_map = map;
	}

	@Override
	public boolean hasNext() {
		while (!d_current.hasNext()) {
			if (!d_source.hasNext()) return false;
			d_current = d_map.apply(d_source.next());
		}
		return true;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		return d_current.next();
	}
}
