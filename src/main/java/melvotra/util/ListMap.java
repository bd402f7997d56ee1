package melvotra.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A light map for few entries: a list of entries searched linearly, kept in insertion order. */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ArrayList<Map.Entry<K, V>> d_entries;

	public ListMap() {
		d_entries = new ArrayList<>(4);
	}

	public ListMap(Map<? extends K, ? extends V> map) {
		d_entries = new ArrayList<>(map.size());
		putAll(map);
	}

	private Map.Entry<K, V> find(Object key) {
		for (Map.Entry<K, V> e : d_entries)
			if (Objects.equals(e.getKey(), key)) return e;
		return null;
	}

	@Override public int size() { return d_entries.size(); }
	@Override public boolean containsKey(Object key) { return find(key) != null; }
	@Override public void clear() { d_entries.clear(); }

	@Override
	public V get(Object key) {
		Map.Entry<K, V> e = find(key);
		return e != null ? e.getValue() : null;
	}

	@Override
	public V put(K key, V value) {
		Map.Entry<K, V> e = find(key);
		if (e != null) return e.setValue(value);
		d_entries.add(new SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public V remove(Object key) {
		Map.Entry<K, V> e = find(key);
		if (e == null) return null;
		d_entries.remove(e);
		return e.getValue();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<>() {
			@Override public Iterator<Map.Entry<K, V>> iterator() { return d_entries.iterator(); }
			@Override public int size() { return d_entries.size(); }
		};
	}
}
