package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/** A set that compares its members by reference (==), not equals(). */
public class IdentityHashSet<T> extends AbstractSet<T>
{
	private final Map<T, Boolean> d_map;

	public IdentityHashSet() {
		this(new IdentityHashMap<>());
	}

	public IdentityHashSet(int expectedSize) {
		this(new IdentityHashMap<>(expectedSize));
	}

	/** @param map the identity map whose keys are the members */
	protected IdentityHashSet(Map<T, Boolean> map) {
		d_map = map;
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
