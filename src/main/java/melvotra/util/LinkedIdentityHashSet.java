package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/** A set that compares its members by reference (==) and iterates them in insertion order. */
public class LinkedIdentityHashSet<T> extends AbstractSet<T>
{
	private final LinkedIdentityHashMap<T, Boolean> d_map;

	public LinkedIdentityHashSet() {
		d_map = new LinkedIdentityHashMap<>();
	}

	public LinkedIdentityHashSet(int expectedSize) {
		d_map = new LinkedIdentityHashMap<>(expectedSize);
	}

	public LinkedIdentityHashSet(Collection<? extends T> objs) {
		this(objs.size());
		addAll(objs);
	}

	@Override public boolean add(T o) { return d_map.put(o, Boolean.TRUE) == null; }
	@Override public boolean remove(Object o) { return d_map.remove(o) != null; }
	@Override public boolean contains(Object o) { return d_map.containsKey(o); }
	@Override public Iterator<T> iterator() { return d_map.keySet().iterator(); }
	@Override public int size() { return d_map.size(); }
	@Override public void clear() { d_map.clear(); }

	/** @return a new set with the same members, in the same order */
	@Override public LinkedIdentityHashSet<T> clone() { return new LinkedIdentityHashSet<>(this); }
}
