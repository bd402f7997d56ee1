package melvotra.util;

import java.util.Set;

/**
 * A typed property which is read-only from the perspective of an IPropertySet client
 */
public class RProp<T> extends TypedProp<T> {
	
	public RProp(Object key, Class<T> type, T defVal) {
		// Registers no extra set entries.
		super(key, type, defVal, Set.of());
	}

	/**
	 * Constructs without a default value.
	 */
	public RProp(Object key, Class<T> type) {
		super(key, type, Set.of());
	}
}
