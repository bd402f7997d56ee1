package melvotra.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map that compares its keys by reference (==) and iterates them in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V>
{
	/** A key compared by reference. */
	private record Ref(Object obj) {
		@Override public boolean equals(Object o) { return o instanceof Ref r && r.obj == obj; }
		@Override public int hashCode() { return System.identityHashCode(obj); }
	}

	private final LinkedHashMap<Ref, Map.Entry<K, V>> d_map;

	public LinkedIdentityHashMap() {
		d_map = new LinkedHashMap<>();
	}

	public LinkedIdentityHashMap(int expectedSize) {
		d_map = new LinkedHashMap<>((int)(expectedSize / 0.75f) + 1);
	}

	public LinkedIdentityHashMap(Map<? extends K, ? extends V> map) {
		this(map.size());
		putAll(map);
	}

	@Override public int size() { return d_map.size(); }
	@Override public boolean containsKey(Object key) { return d_map.containsKey(new Ref(key)); }
	@Override public void clear() { d_map.clear(); }

	@Override
	public V get(Object key) {
		Map.Entry<K, V> e = d_map.get(new Ref(key));
		return e != null ? e.getValue() : null;
	}

	@Override
	public V put(K key, V value) {
		Map.Entry<K, V> e = d_map.get(new Ref(key));
		if (e != null) return e.setValue(value);
		d_map.put(new Ref(key), new SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public V remove(Object key) {
		Map.Entry<K, V> e = d_map.remove(new Ref(key));
		return e != null ? e.getValue() : null;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<>() {
			@Override public Iterator<Map.Entry<K, V>> iterator() { return d_map.values().iterator(); }
			@Override public int size() { return d_map.size(); }
			@Override public void clear() { d_map.clear(); }
		};
	}

	@Override
	public Set<K> keySet() {
		return new AbstractSet<>() {
			@Override public Iterator<K> iterator() { return new MappedIterator<>(d_map.values().iterator(), Map.Entry::getKey); }
			@Override public int size() { return d_map.size(); }
			@Override public boolean contains(Object o) { return containsKey(o); }
			@Override public boolean remove(Object o) { return d_map.remove(new Ref(o)) != null; }
			@Override public void clear() { d_map.clear(); }
		};
	}
}
