/*
 * Implements Set by storing each element as a key of a WeakHashMap with one shared placeholder
 * value, so the set does not by itself keep its elements alive. Every Set method delegates to the
 * map or its key-set view, and element equality follows the elements' equals and hashCode. Once
 * the collector clears an element, its entry drops out, so size and iteration can change between
 * calls without any explicit removal.
 */
package melvotra.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A set with weakly referenced elements, backed by WeakHashMap
 */
public class WeakHashSet<T> implements Set<T>
{
	
	/**
	 * Every entry maps to this non-null object, so a null result from put or remove means the key
	 * was absent.
	 */
	private static final Object s_dummyVal = new Object();

	private final WeakHashMap<T,Object> d_map = new WeakHashMap<>();
	
	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean isEmpty() {
		return d_map.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return d_map.keySet().containsAll(c);
	}

	@Override
	public Iterator<T> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public Object[] toArray() {
		return d_map.keySet().toArray();
	}

	@Override
	public <T2> T2[] toArray(T2[] a) {
		return d_map.keySet().toArray(a);
	}
	
	@Override
	public boolean add(T o) {
		return d_map.put(o, s_dummyVal) == null;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean modified = false;
		// Uses |= so every element is still added after an earlier one has already changed the
		// set.
		for (T o : c) modified |= add(o);
		return modified;
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return d_map.keySet().removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return d_map.keySet().retainAll(c);
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public <T2> T2[] toArray(IntFunction<T2[]> generator) {
		return d_map.keySet().toArray(generator);
	}

	@Override
	public boolean removeIf(Predicate<? super T> filter) {
		return d_map.keySet().removeIf(filter);
	}

	@Override
	public Stream<T> stream() {
		return d_map.keySet().stream();
	}

	@Override
	public Stream<T> parallelStream() {
		return d_map.keySet().parallelStream();
	}

	@Override
	public void forEach(Consumer<? super T> action) {
		d_map.keySet().forEach(action);
	}

	@Override
	public Spliterator<T> spliterator() {
		return d_map.keySet().spliterator();
	}
	
	@Override
	public int hashCode() {
		return d_map.keySet().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Delegating to the key set makes this equal to any Set holding the same elements,
		// consistent with the hashCode above.
		return d_map.keySet().equals(obj);
	}

	@Override
	public String toString() {
		return d_map.keySet().toString();
	}
	
}
