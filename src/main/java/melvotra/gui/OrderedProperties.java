package melvotra.gui;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/** A copy of properties (without their defaults) that are stored sorted by key, so that saved
 * preference files are easy to read and compare.
 */
public class OrderedProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	public OrderedProperties(Properties props) {
		putAll(props);
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		TreeMap<Object, Object> sorted = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
		for(Map.Entry<Object, Object> e : super.entrySet()) {
			sorted.put(e.getKey(), e.getValue());
		}
		return Collections.unmodifiableSet(sorted.entrySet());
	}
}
