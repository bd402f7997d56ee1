package melvotra.util;

import java.util.Comparator;
import java.util.TreeMap;

/** A map that keeps its keys in the order of a comparator. */
public class SortedMap<K, V> extends TreeMap<K, V>
{
	private static final long serialVersionUID = 1L;

	public SortedMap(Comparator<? super K> comparator) {
		super(comparator);
	}
}
