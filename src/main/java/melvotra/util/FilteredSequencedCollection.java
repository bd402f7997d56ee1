package melvotra.util;

import java.util.SequencedCollection;
import java.util.SequencedSet;
import java.util.function.Predicate;

/**
 * Class for a sequenced set that implements a filter on access elements
 * NOTE: FILTER IS UNMODIFIABLE
 *
 * @param <T> Type to filter the collection down to
 */
public class FilteredSequencedCollection<T> extends AFilteredCollection<T, Object> implements SequencedSet<T> {
    /**
     * Class that points to the type of object desired back from the filter
     */
    private final Class<T> d_type;

    /**
     * The filter to apply to objects
     * NOTE: SHOULD ALWAYS EVALUATE BASED ON THE "TYPE" PROVIDED
     */
    private final Predicate<? super T> d_filter;

    /**
     * The collection is a view over objs: elements that are not of the given type, or that fail
     * the filter, are left out.
     */
    public FilteredSequencedCollection(SequencedCollection<?> objs, Class<T> type, Predicate<? super T> filter) {
        super(objs);
        d_filter = filter;
        d_type = type;
    }

    /**
     * Gets the type filter
     * @return  type filter
     */
    @SuppressWarnings("WeakerAccess")
    public Class<T> getType() {
        return d_type;
    }

    /**
     * Gets the filter
     * @return  filter predicate
     */
    @Override
    public Predicate<? super T> getFilter() {
        return d_filter;
    }

    /**
     * Gets an iterator on the filtered elements
     * @return  filtered iterator
     */
    @Override
    public FilteredIterator<T> iterator() {
        return new FilteredIterator<>(getUnfiltered().iterator(), d_type, d_filter);
    }

    /**
     * Tests if an element is included in the filtered collection
     *
     * @param o         object to test
     * @return  true if the object is in this collection, false otherwise
     */
    @Override
    protected boolean accept(Object o) {
        // isInstance is false for null, so null elements are never accepted and the filter is only
        // ever called with non-null values of the type.
        return d_type.isInstance(o) && d_filter.test(d_type.cast(o));
    }

    /**
     * Gets a filtered view over the reversed base collection
     * @return  reversed filtered collection
     */
    @Override
    public SequencedSet<T> reversed() {
        // The reversed view keeps the same type and filter, so it holds the same elements as this
        // one in opposite order.
        return new FilteredSequencedCollection<>(((SequencedCollection<?>) getBase()).reversed(), d_type, d_filter);
    }
}
