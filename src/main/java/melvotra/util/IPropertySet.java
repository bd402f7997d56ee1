/*
 * Declares a keyed property store where each Prop carries its key and default value, and the
 * default methods build merge, compare and hash on the abstract set, get, isDefined and remove
 * alone. Every merge overload reduces to the single-prop merge, and most compare overloads reduce
 * to the stream form that takes a per-prop comparator.
 */
package melvotra.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Stores a set of properties. 
 * Implementations need to be careful to assign and modify property values based on 
 * key values only! And NEVER by "reference."
 * 
 * In particular, do not use property objects as keys
 * 
 */
public interface IPropertySet
{
	public static class Prop<T>
	{
		public final Object key;
		public final T      defVal;

		public Prop(Object key, T defVal)
		{
			this.key = key;
			this.defVal = defVal;
		}
		
		/**
		 * Equality and hashing are Object identity and final, so two Props with the same key and
		 * default are still unequal.
		 */
		@Override
		public final boolean equals(Object obj)
		{
			return super.equals(obj);
		}
		
		@Override
		public final int hashCode()
		{
			return super.hashCode();
		}
		
		@Override
		public String toString()
		{
			return key.toString();
		}
	}
		
	public <T> void set(Prop<T> prop, T val);

	public default <T> void setIfNotDefault(Prop<T> prop, T val)
	{
		// Objects.equals handles nulls, so a null value with a null default is removed rather than
		// stored, leaving only non-default values recorded.
		if (! Objects.equals(prop.defVal, val))
			set(prop, val);
		else
			remove(prop);
	}

	public <T> boolean isDefined(Prop<T> prop);

	public <T> void remove(Prop<T> prop);

	public <T> T get(Prop<T> prop);
	
	public default Set<?> getDefinedKeys() throws UnsupportedOperationException { throw new UnsupportedOperationException(); }
	
	public default void merge(IPropertySet src, Stream<? extends Prop<?>> props)
	{
		props.forEach( prop -> merge(src, prop) );
	}

	public default void merge(IPropertySet src, Iterator<? extends Prop<?>> props)
	{
		while (props.hasNext()) 
			merge(src, props.next());
	}

	public default void merge(IPropertySet src, Collection<? extends Prop<?>> props)
	{
		for (Prop<?> prop : props)
			merge(src, prop);
	}

	public default void merge(IPropertySet src, Prop<?> ... props)
	{
		for (Prop<?> prop : props)
			merge(src, prop);
	}

	public default <T> void merge(IPropertySet src, Prop<T> prop)
	{
		// Mirrors src exactly: a prop undefined in src is removed here rather than left untouched.
		if (! src.isDefined(prop))
			remove(prop);
		else
			set(prop, src.get(prop));
	}
	
	public default boolean compare(IPropertySet other, Prop<?> ... props)
	{
		return compare(other, Stream.of(props));
	}
	
	public default boolean compare(IPropertySet other, Collection<? extends Prop<?>> props)
	{
		for (Prop<?> prop : props)
		{
			// Returns false at the first differing value; an empty collection gives true.
			if (! Objects.equals(this.get(prop), other.get(prop)))
				return false;
		}
		return true;
	}
	
	public default boolean compare(IPropertySet other, Stream<? extends Prop<?>> props)
	{
		final BiPredicate<Object,Object> comparator = Objects::equals;
		return compare(other, props, prop -> comparator);
	}

	public default boolean compare(IPropertySet other, Stream<? extends Prop<?>> props, Function<? super Prop<?>, BiPredicate<Object,Object>> getComparator)
	{
		// allMatch stops at the first failing prop and yields true for an empty stream.
		return props.allMatch( 
				prop -> 
				{
					BiPredicate<Object,Object> comparator = getComparator.apply(prop);
					return comparator.test(this.get(prop), other.get(prop));
				});
	}

	
	public default boolean cyclicCompare(IPropertySet other, Stream<? extends Prop<?>> props, HashSet<UnorderedPair<Object, Object>> comparedSet)
	{
		// The same comparedSet is handed to every prop's comparison, so pairs recorded while
		// comparing one prop stay visible for the rest.
		BiPredicate<Object,Object> comparator = (val1, val2) -> theUtil.robustEqual(val1, val2, comparedSet);
		return compare(other, props, prop -> comparator);
	}
	
	
	
	public default boolean surrogateCompare(IPropertySet other, Stream<? extends Prop<?>> props)
	{
		// Each call starts from an empty set of compared pairs.
		HashSet<UnorderedPair<Object, Object>> compared = new HashSet<>();
		return cyclicCompare(other, props, compared);
	}

	
	
	
	public default int hash(Collection<? extends Prop<?>> props)
	{
		int result = 0xF823AFE3;
		for (Prop<?> prop : props)
		{
			// Summing makes the result independent of prop order; a null value adds zero, and
			// overflow wraps.
			result += Objects.hashCode(this.get(prop));
		}
		
		return result;
	}


	
	
	
	public static List<Prop<?>> getAllDeclaredPublicStaticProps(Class c)
	{
		return theUtil.getAllDeclaredPublicStaticMembers(c, Prop.class);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Prop<?>> Map<Object,T> getKeyToPropMap(Collection<T> props)
	{
		// LinkedHashMap keeps the input iteration order.
		LinkedHashMap<Object,T> result = new LinkedHashMap<Object,T>();
		for (T prop : props)
		{
			// A repeated key must belong to the same Prop instance; with assertions off, the later
			// prop replaces the earlier one.
			assert ((! result.containsKey(prop.key)) || (result.get(prop.key) == prop));
			result.put(prop.key, prop);
		}
		
		return result;
	}
}
