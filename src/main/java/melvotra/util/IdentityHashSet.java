package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set that compares its members by reference (==), not equals(). */
public class IdentityHashSet<T> extends AbstractSet<T>
{
	private final IdentityHashMap<T, Boolean> d_map;

	public IdentityHashSet() {
		d_map = new IdentityHashMap<>();
	}

	public IdentityHashSet(int expectedSize) {
		d_map = new IdentityHashMap<>(expectedSize);
	}

	public IdentityHashSet(Collection<? extends T> objs) {
		this(objs.size());
		addAll(objs);
	}

	@Override public boolean add(T o) { return d_map.put(o, Boolean.TRUE) == null; }
	@Override public boolean remove(Object o) { return d_map.remove(o) != null; }
	@Override public boolean contains(Object o) { return d_map.containsKey(o); }
	@Override public Iterator<T> iterator() { return d_map.keySet().iterator(); }
	@Override public int size() { return d_map.size(); }
	@Override public void clear() { d_map.clear(); }
}
