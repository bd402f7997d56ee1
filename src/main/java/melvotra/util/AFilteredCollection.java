package melvotra.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

/**
 * A read-only view of the elements of a base collection that a subclass accepts.
 * @param <T> type of the accepted elements
 * @param <BaseT> type of the base collection's elements
 */
public abstract class AFilteredCollection<T, BaseT> extends AbstractCollection<T> implements IFilteredCollection<T>
{
	private final Collection<? extends BaseT> d_base;

	protected AFilteredCollection(Collection<? extends BaseT> base) {
		d_base = base;
	}

	/** @return the filtered collection itself */
	public Collection<? extends BaseT> getBase() {
		return d_base;
	}

	/** @return a read-only view of all elements, filtered or not */
	public Collection<? extends BaseT> getUnfiltered() {
		return Collections.unmodifiableCollection(d_base);
	}

	public abstract Predicate<? super T> getFilter();

	/** @return whether o is an element of this view (if it is in the base) */
	protected abstract boolean accept(Object o);

	@Override
	public int size() {
		int n = 0;
		for (BaseT o : d_base)
			if (accept(o)) n++;
		return n;
	}

	@Override
	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	@Override
	public boolean contains(Object o) {
		return accept(o) && d_base.contains(o);
	}
}
