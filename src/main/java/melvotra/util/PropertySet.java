package melvotra.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/** Preferences holder, generic implementation of IPropertySet */
public class PropertySet implements IPropertySet, Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	
	/**
	 * While empty this holds the shared Collections.emptyMap(), which is compared by reference. It
	 * is replaced by newMap() on the first write and restored when the last key is removed.
	 */
	private Map<Object,Object> d_props;
	
	public PropertySet() {
		d_props = Collections.emptyMap();
	}
	
	/** Create an IPropertySet with an initial set of values */
	public PropertySet(Map<Object,Object> props) {
		this();
		// preSet must come first because the empty sentinel map is immutable.
		if (!props.isEmpty()) { preSet(); d_props.putAll(props); }
	}
	
	public boolean isEmpty() { return d_props.isEmpty(); }
	
	/** The type of map used to hold properties for random access. <br> Overriding this can change the property map type for memory optimizations. */
	protected Map<Object,Object> newMap() { return new HashMap<>(); }
	
	/** Internal map for random access */
	public Map<Object,Object> getMap() { return d_props; }
	
	@Override
	public Set<?> getDefinedKeys() { return d_props.keySet(); }
	
	@Override
	public PropertySet clone() {
		try {
			PropertySet clone = (PropertySet)super.clone();
			// A clone of an empty set keeps the sentinel; otherwise it gets its own map, so writes
			// do not leak between the two. Values themselves are shared.
			if (clone.d_props != Collections.emptyMap()) {
				clone.d_props = newMap();
				clone.d_props.putAll(d_props);
			}
			
			return clone;
		} catch (CloneNotSupportedException e) {
			assert false; return null;
		}
	}
	
	/** Perform a clone with a transformation on the value */
	public PropertySet clone(BiFunction<Object,Object,Object> cloneValue) {
		PropertySet clone = this.clone();
		for (Map.Entry<Object, Object> entry : d_props.entrySet()) {
			Object newVal = cloneValue.apply(entry.getKey(), entry.getValue());
			// Only values that are not the same reference are replaced.
			if (newVal != entry.getValue()) clone.d_props.put(entry.getKey(), newVal);
		}
		return clone;
	}
	
	@Override
	public<T> void set(Prop<T> prop, T val) { preSet(); d_props.put(prop.key, val); }
	
	private void preSet() {
		if (d_props == Collections.emptyMap()) d_props = newMap();
	}
	
	@Override
	public<T> void remove(Prop<T> prop) { remove(prop.key); }
	
	/**
	 * Swaps in the sentinel rather than clearing, so a map obtained earlier from getMap keeps its
	 * entries.
	 */
	public void clear() { d_props = Collections.emptyMap(); }
	
	private void remove(Object key) {
		if (!d_props.isEmpty()) { d_props.remove(key); postRemove(); }
	}
	
	private void postRemove() { if (d_props.isEmpty()) d_props = Collections.emptyMap(); }

	@Override
	@SuppressWarnings("unchecked")
	public<T> T get(Prop<T> prop) { return (T)d_props.getOrDefault(prop.key, prop.defVal); }
	
	public int size() { return d_props.size(); }
	
	/**
	 * Distinguishes an absent key from a key mapped to null.
	 */
	private static final Object UNMAPPED = new Object();
	
	@Override
	@SuppressWarnings("unchecked")
	public<T> void merge(IPropertySet src, Prop<T> prop) {
		if (src instanceof PropertySet otherSet) {
			Object otherVal = otherSet.d_props.getOrDefault(prop.key, UNMAPPED);
			// An absent key in the source is removed here instead of being left alone.
			if (otherVal == UNMAPPED) remove(prop);
			else set(prop, (T)otherVal);
		} else IPropertySet.super.merge(src, prop);
	}
	
	/** Simple, efficient merge when this type of property set is the source */
	public void merge(PropertySet src) { preSet(); d_props.putAll(src.d_props); }
	
	@Override
	public<T> boolean isDefined(Prop<T> prop) {
		return d_props.containsKey(prop.key);
	}
}
