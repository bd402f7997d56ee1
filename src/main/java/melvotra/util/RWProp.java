package melvotra.util;

/**
 * A typed property which is readable and writable from the perspective of an IPropertySet client
 */
public class RWProp<T> extends RProp<T> {
	
	/**
	 * Adds no behaviour; it differs from RProp only by type.
	 */
	public RWProp(Object key, Class<T> type, T defVal) {
		super(key, type, defVal);
	}

	public RWProp(Object key, Class<T> type) {
		super(key, type);
	}
}
