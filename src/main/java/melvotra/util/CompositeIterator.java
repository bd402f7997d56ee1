package melvotra.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates the elements of several iterables, one after the other. */
public class CompositeIterator<T> implements Iterator<T>
{
	private final Iterator<? extends Iterable<? extends T>> d_parts;
	private Iterator<? extends T> d_curr = Collections.emptyIterator();

	public CompositeIterator(Collection<? extends Iterable<? extends T>> parts) {
		d_parts = parts.iterator();
	}

	@Override
	public boolean hasNext() {
		while (!d_curr.hasNext() && d_parts.hasNext())
			d_curr = d_parts.next().iterator();
		return d_curr.hasNext();
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		return d_curr.next();
	}
}
