/*
 * Creates TypedProp instances, either directly through the overloaded newProp factories or through
 * a fluent builder that collects a key, a value type, a default and a set of markers before
 * attrToProp constructs the property. The primitive overloads box their argument and pass the
 * matching wrapper class, so newProp(key, 5) yields a TypedProp<Integer> typed with Integer.class.
 * The generic variants accept a raw Class and cast it unchecked, for value types whose Class
 * literal cannot carry type arguments. Builder setters may be called in any order after init,
 * since each returns the same builder.
 */
package melvotra.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import melvotra.gui.framework.property.IPropBuilder;
import melvotra.units.UnitDouble;

/**
 * Static methods for creating TypedProps
 */
public class TypedProps
{
	
	/**
	 * Self-typed builder where BuilderT is the concrete subclass, so each setter's unchecked cast
	 * of this hands back the caller's own builder type and subclass methods stay reachable
	 * mid-chain.
	 */
	public static class TBuilder<
		T,
		PropT extends TypedProp<T>,
		BuilderT extends TBuilder<T,PropT,BuilderT>>
		implements IPropBuilder<T,PropT>
	{
		
		public Object key;
		public Class<T> type;
		public T defVal;
		/**
		 * Starts empty so attrAddMarkers works without a prior attrMarkers call; attrMarkers
		 * replaces this set with a new one rather than clearing it.
		 */
		public Set<Object> markers = new HashSet<>();
		
		@SuppressWarnings("unchecked")
		public BuilderT init(Object key, Class<T> type, T defVal) {
			this.key = key;
			this.type = type;
			this.defVal = defVal;
			return (BuilderT)this;
		}
		
		@SuppressWarnings("unchecked")
		public BuilderT attrMarkers(Object...markers) {
			// Set.of rejects null elements and duplicates with an exception, so attrMarkers(a, a)
			// throws, while attrAddMarkers(a, a) just stores a once.
			this.markers = new HashSet<>(Set.of(markers));
			return (BuilderT)this;
		}
		
		@SuppressWarnings("unchecked")
		public BuilderT attrAddMarkers(Object...markers) {
			this.markers.addAll(Arrays.asList(markers));
			return (BuilderT)this;
		}
		
		@SuppressWarnings("unchecked")
		public BuilderT attrAddMarkersIf(boolean flag, Object...markers) {
			if (flag) {
				this.attrAddMarkers(markers);
			}
			return (BuilderT)this;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public PropT attrToProp() {
			// Always builds a plain TypedProp from the current fields, passing this builder's own
			// markers set; the cast to PropT is unchecked.
			return (PropT)(new TypedProp<>(key, type, defVal, markers));
		}
		
	}
	
	public static class Builder<T> extends TBuilder<T,TypedProp<T>,Builder<T>> { }
	
	//---
	//static typed property factory methods
	//---
	
	public static <T> TypedProp<T> newProp(Object key, Class<T> type, Object... markers) {
		// No default is given, so this uses TypedProp's constructor without defVal; as in the
		// other factories, Set.of throws on a null or repeated marker.
		return new TypedProp<>(key, type, Set.of(markers));
	}
	
	public static <T> TypedProp<T> newProp(Object key, Class<T> type, T defVal, Object... markers) {
		return new TypedProp<>(key, type, defVal, Set.of(markers));
	}
	
	/**
	 * Takes a raw Class so a caller can pass, for example, List.class for a
	 * TypedProp<List<String>>; the cast to Class<T> is unchecked and is never checked against
	 * defVal.
	 */
	@SuppressWarnings("unchecked")
	public static <T> TypedProp<T> newGenericProp(Object key, Class type, T defVal, Object... markers) {
		return newProp(key, (Class<T>)type, defVal, markers);
	}
	
	public static TypedProp<UnitDouble> newProp(Object key, UnitDouble defVal, Object... markers) {
		return newProp(key, UnitDouble.class, defVal, markers);
	}
	
	/**
	 * A call such as newProp(key, 2.5) selects this overload and boxes the default to Double.
	 */
	public static TypedProp<Double> newProp(Object key, double defVal, Object... markers) {
		return new TypedProp<>(key, Double.class, defVal, Set.of(markers));
	}
	
	public static TypedProp<Float> newProp(Object key, float defVal, Object... markers) {
		return new TypedProp<>(key, Float.class, defVal, Set.of(markers));
	}
	
	public static TypedProp<Integer> newProp(Object key, int defVal, Object... markers) {
		return new TypedProp<>(key, Integer.class, defVal, Set.of(markers));
	}
	
	public static TypedProp<Long> newProp(Object key, long defVal, Object... markers) {
		return new TypedProp<>(key, Long.class, defVal, Set.of(markers));
	}
	
	public static TypedProp<Short> newProp(Object key, short defVal, Object... markers) {
		return new TypedProp<>(key, Short.class, defVal, Set.of(markers));
	}
	
	public static TypedProp<Byte> newProp(Object key, byte defVal, Object... markers) {
		return new TypedProp<>(key, Byte.class, defVal, Set.of(markers));
	}
	
	public static TypedProp<Character> newProp(Object key, char defVal, Object... markers) {
		return new TypedProp<>(key, Character.class, defVal, Set.of(markers));
	}
	
	public static TypedProp<Boolean> newProp(Object key, boolean defVal, Object... markers) {
		return new TypedProp<>(key, Boolean.class, defVal, Set.of(markers));
	}
	
	public static TypedProp<String> newProp(Object key, String defVal, Object... markers) {
		return new TypedProp<>(key, String.class, defVal, Set.of(markers));
	}
	
	//---
	//static typed property builder factories
	//---
	
	public static <T>
	Builder<T> build(Object key, Class<T> type, T defVal) {
		return new Builder<T>().init(key, type, defVal);
	}
	
	public static <T>
	Builder<T> build(Object key, Class<T> type) {
		// Leaves the default null.
		return build(key, type, null);
	}
	
	@SuppressWarnings("unchecked")
	public static <T>
	Builder<T> buildGeneric(Object key, Class type, T defVal) {
		return build(key, (Class<T>)type, defVal);
	}
	
	public static
	Builder<UnitDouble> build(Object key, UnitDouble defVal) {
		return build(key, UnitDouble.class, defVal);
	}
	
	public static
	Builder<Double> build(Object key, double defVal) {
		return build(key, Double.class, defVal);
	}
	
	public static
	Builder<Float> build(Object key, float defVal) {
		return build(key, Float.class, defVal);
	}
	
	public static
	Builder<Integer> build(Object key, int defVal) {
		return build(key, Integer.class, defVal);
	}
	
	public static
	Builder<Long> build(Object key, long defVal) {
		return build(key, Long.class, defVal);
	}
	
	public static
	Builder<Short> build(Object key, short defVal) {
		return build(key, Short.class, defVal);
	}
	
	public static
	Builder<Byte> build(Object key, byte defVal) {
		return build(key, Byte.class, defVal);
	}
	
	public static
	Builder<Character> build(Object key, char defVal) {
		return build(key, Character.class, defVal);
	}
	
	public static
	Builder<Boolean> build(Object key, boolean defVal) {
		return build(key, Boolean.class, defVal);
	}
	
	public static
	Builder<String> build(Object key, String defVal) {
		return build(key, String.class, defVal);
	}
	
}
