package melvotra.util;

import java.util.Iterator;
import java.util.function.Function;

/** Iterates another iterator's elements through a function. */
public class MappedIterator<InT, OutT> implements Iterator<OutT>
{
	private final Iterator<? extends InT> d_it;
	private final Function<? super InT, ? extends OutT> d_func;

	public MappedIterator(Iterator<? extends InT> it, Function<? super InT, ? extends OutT> func) {
		d_it = it;
		d_func = func;
	}

	@Override public boolean hasNext() { return d_it.hasNext(); }
	@Override public OutT next() { return d_func.apply(d_it.next()); }
	@Override public void remove() { d_it.remove(); }
}
