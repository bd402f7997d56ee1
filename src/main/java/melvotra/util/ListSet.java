package melvotra.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/** A light set for few members: a list searched linearly, kept in insertion order. */
public class ListSet<T> extends AbstractSet<T>
{
	private final ArrayList<T> d_list = new ArrayList<>(4);

	@Override
	public boolean add(T o) {
		if (d_list.contains(o)) return false;
		return d_list.add(o);
	}

	@Override public boolean remove(Object o) { return d_list.remove(o); }
	@Override public boolean contains(Object o) { return d_list.contains(o); }
	@Override public Iterator<T> iterator() { return d_list.iterator(); }
	@Override public int size() { return d_list.size(); }
	@Override public void clear() { d_list.clear(); }
}
