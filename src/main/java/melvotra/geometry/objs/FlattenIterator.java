package melvotra.geometry.objs;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates the elements of a first iterator, then those of each further iterator in turn */
public class FlattenIterator<T> implements Iterator<T> {
	private final Iterator<? extends Iterator<? extends T>> d_rest;
	private Iterator<? extends T> d_current;

	public FlattenIterator(Iterator<? extends Iterator<? extends T>> rest, Iterator<? extends T> first) {
		d_rest = rest;
		d_current = first;
	}

	@Override
	public boolean hasNext() {
		while (!d_current.hasNext()) {
			if (!d_rest.hasNext()) return false;
			d_current = d_rest.next();
		}
		return true;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		return d_current.next();
	}
}
