package melvotra.util;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stores information about a property. Stores the class, as well as markers for the property. A marker is some interned string, or
 * class that can be tested by Props
 * @param <T> The class of the property
 */
public class TypedProp<T> extends IPropertySet.Prop<T> {
	public final Class<T> type;
	public final Set<Object> markers;
	
	/**
	 * Creates a property with no default value.
	 */
	public TypedProp(final Object key, final Class<T> type, final Set<Object> markers) {
		this(key, type, null, markers);
	}
	/**
	 * 
	 * @param key
	 * @param type
	 * @param defVal Must be null, or have type T
	 * @param markers
	 */
	public TypedProp(final Object key, final Class<T> type, final T defVal, final Set<Object> markers) {
		super(key, defVal);
		assert type != null;
		// Checked only when assertions are enabled.
		assert (defVal == null || type.isInstance(defVal));
		this.type = type;
		// A read-only view backed by the caller's set, so later changes to that set show through.
		// A null set throws NullPointerException.
		this.markers = Collections.unmodifiableSet(markers);
	}
	
	public boolean testMarker(Object marker) {
		return markers.contains(marker);
	}
	
	public Stream<?> streamMarkers() {
		return markers.stream();
	}
	
	@Override
	public String toString() {
		return String.format("%s [type=%s,defVal=%s]", key, type.getSimpleName(), defVal);
	}
}
