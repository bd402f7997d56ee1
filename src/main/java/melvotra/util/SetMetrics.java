/*
 * Groups arbitrary objects into one set per runtime class, all held in a single Hashtable, so
 * queries can pick objects by class and subclass. add, remove and contains go straight to the
 * bucket for the object's exact class. filter, count, isEmpty, containsAny and the isExclusive
 * overloads walk every bucket and test its key with isAssignableFrom. IFilter pairs a class list
 * with a per-object test, and DefFilter accepts every object of the listed classes. Buckets, and
 * the sets that filter and difference return, are of the kind chosen once by the identity flag.
 */
package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class SetMetrics implements Serializable, Cloneable {

	public static final long serialVersionUID = 1L;
	/**
	 * Keyed by each object's exact getClass(), with a bucket dropped once removeEntry empties it.
	 * Every lookup calls getClass, so adding, removing or testing null throws
	 * NullPointerException.
	 */
	private final Hashtable<Class, Set<Object>> d_hash = new Hashtable<>();
	/**
	 * Makes newSet build LinkedIdentityHashSet rather than LinkedHashSet, for buckets and for the
	 * results of filter and difference; fixed at construction.
	 */
	private final boolean d_identityHashes;

	@SuppressWarnings("unchecked")
	public static interface IFilter<T> {
		/**
		 * If this returns true, it will be accepted
		 * @param obj
		 * @return
		 */
		public boolean objectPasses(T obj);

		/**
		 * Which classes should be tested by this filter
		 * @return
		 */
		public Class<? extends T>[] getClazzes();
		
		public boolean reset();
	}

	@SuppressWarnings("unchecked")
	public static abstract class AFilter<T> implements IFilter<T> {
		private final Class<? extends T> d_clazzes[];
		/**
		 * Keeps the varargs array itself, and getClazzes hands back that same array.
		 */
		public AFilter(Class<? extends T> ...clazzes) {
			d_clazzes = clazzes;
		}
		public Class<? extends T>[] getClazzes() {
			return d_clazzes;
		}
	}

	/**
	 * Accepts every object, so only the class list decides what matches; reset always reports
	 * false.
	 */
	public static final class DefFilter<T> extends AFilter<T> {
		public DefFilter(Class<? extends T> ...clazzes) { super(clazzes);}
		@Override
		public boolean objectPasses(T obj) { return true; }
		public boolean reset () {return false;}
	}

	/**
	 * The no-argument and collection-only constructors both end with identity hashing turned on.
	 */
	public SetMetrics() {
		this(Collections.EMPTY_SET);
	}
	public SetMetrics(@SuppressWarnings("rawtypes") Collection s) {
		this(s, true);
	}
	public SetMetrics(boolean identityHashes) {
		this(Collections.EMPTY_SET, identityHashes);
	}
	/**
	 * Each element goes through add, so it lands in the bucket for its class, and a null element
	 * throws.
	 */
	public SetMetrics(@SuppressWarnings("rawtypes") Collection s, boolean identityHashes) {
		d_identityHashes = identityHashes;
		for (Object o : s)
			add(o);
	}
	
	/**
	 * Moves every non-null object whose class differs from its bucket key into the right bucket,
	 * and drops buckets left empty. Moves and removals are collected first and applied after the
	 * loop, because changing d_hash while iterating its entry set would break that iteration.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject(); //rehash it
        
        final List<Object> toResort = new ArrayList<>();
        final List<Class<?>> emptyClazzes = new ArrayList<>();
        for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
            Iterator<Object> it = entry.getValue().iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj != null && !obj.getClass().equals(entry.getKey())) {   
                    //it isn't in the right hash
                    toResort.add(obj);
                    it.remove();
                }
            }
            if (entry.getValue().isEmpty())
                emptyClazzes.add(entry.getKey());
        }
        emptyClazzes.forEach(c->d_hash.remove(c));
        toResort.forEach(this::add);
    }
	
	protected <T> Set<T> newSet() {
		return d_identityHashes ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>();
	}
	
	public boolean add(Object o) {
		return addEntry(o.getClass(), o);
	}

	public boolean contains(Object o) {
		final Set<Object> vals = d_hash.get(o.getClass());
		if (vals != null)
			return vals.contains(o);
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null)
			return false;
		// Requires the exact class, so an instance of a subclass never equals a SetMetrics.
		if (!o.getClass().equals(this.getClass()))
			return false;
		
		//TODO: equality with d_identity != sm.d_identity?
		final SetMetrics sm = (SetMetrics) o;
		// Both the flag and every bucket must match, and buckets compare by Set equality.
		return sm.d_identityHashes == d_identityHashes && sm.d_hash.equals(d_hash);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(d_identityHashes, d_hash);
	}

	public boolean remove(Object o) {
		return removeEntry(o.getClass(), o);
	}

	public void clear() {
		d_hash.clear();
	}

	/**
	 * Dropping a bucket once it is empty limits the map's keys to classes that still have objects.
	 */
	private boolean removeEntry(Class clazz, Object o) {
		Set<Object> vals = d_hash.get(clazz);
		if (vals == null)
			return false;
		boolean removed = vals.remove(o);
		if (vals.isEmpty())
			d_hash.remove(clazz);
		return removed;
	}

	/**
	 * Creates the bucket on the first add for its class; returns false when the set already held
	 * the object.
	 */
	private boolean addEntry(final Class clazz, final Object o) {
		Set<Object> objs = d_hash.get(clazz);
		if (objs == null) {
			objs = newSet();
			d_hash.put(clazz, objs);
		}
		return objs.add(o);
	}

	public <T> Set<T> filter(Class<? extends T>... clazzes) {
		return filter(new DefFilter<T>(clazzes));
	}

	/**
	 * For each bucket, every listed class that is a supertype of the bucket's key casts and tests
	 * each object. An object matching two listed classes is tested twice but kept once in found:
	 * with Number and Integer listed, a bucket of Integers matches both.
	 */
	public <T> Set<T> filter(IFilter<T> c) {
		final Set<T> found = newSet();
		for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			for (Class<? extends T> clazz : c.getClazzes()) {
				if (clazz.isAssignableFrom(entry.getKey())) {
					for (Object o : entry.getValue()) {
						final T obj = clazz.cast(o);
						if (c.objectPasses(obj))
							found.add(obj);
					}
				}
			}
		}
		return found;
	}

	/**
	 * 
	 * @param c
	 * @return true if no object returns true for c.objectPasses(T) for all assignable classes from c.getClazzes(). Also returns true if no objects are contained
	 */
	public <T> boolean isEmpty(IFilter<T> c) {
		for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			for (Class<? extends T> clazz : c.getClazzes()) {
				if (clazz.isAssignableFrom(entry.getKey())) {
					for (Object o : entry.getValue())
						if (c.objectPasses(clazz.cast(o)))
							return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * The break stops at the first listed class matching a bucket, so each object counts at most
	 * once: three Integers with Number and Integer listed count 3, not 6.
	 */
	public <T> int count(IFilter<T> c) {
		int count = 0;
		for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			for (Class<? extends T> clazz : c.getClazzes()) {
				if (clazz.isAssignableFrom(entry.getKey())) {
					for (Object o : entry.getValue())
						if (c.objectPasses(clazz.cast(o)))
							++count;
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Counts the objects whose class is any listed class or a subclass of one.
	 */
	public int getNum(Class... clazzes ) {
		return count(new DefFilter<>(clazzes));
	}
	
	public boolean isEmpty() {
		for (Set<Object> set : d_hash.values()) {
			if (!set.isEmpty())
				return false;
		}
		return true;
	}
	
	/**
	 * True only when every object is of clazz or a subclass, and there is exactly one of them.
	 */
	public boolean isExclusiveSingle(Class clazz) {
		return isExclusive(clazz) && this.getNum(clazz) == 1;
	}
	
	/**
	 * Skips buckets whose class is not a subtype of type, and returns on the first object that
	 * passes test.
	 */
	public <T> boolean containsAny(Class<T> type, Predicate<? super T> test) {
		for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			if (!type.isAssignableFrom(entry.getKey()))
				continue;
			if (entry.getValue().stream().map(o -> type.cast(o)).anyMatch(test))
				return true;
		}
		return false;
	}

	/**
	 * 
	 * @param <T>
	 * @param type
	 * @param test
	 * @return true if every entry is a {@link T} instance and passes {@link test}, and there exist some entries
	 */
	public <T> boolean isExclusive(Class<T> type, Predicate<? super T> test) {
		return isExclusive(type, Predicates.alwaysTrue(), test);
	}
	
	/**
	 * Accepts a bucket when its class is a subtype of any listed class; with no classes given no
	 * bucket passes, so the result is false.
	 */
	public boolean isExclusive(Class ...clazzes) {
		final Predicate<Class<?>> cfilter = c -> {
			for (Class clazz : clazzes)
				if (clazz.isAssignableFrom(c))
					return true;
			return false;
		};
		// Object.class lets every bucket through the type check, which leaves the decision to
		// cfilter.
		return isExclusive(Object.class, cfilter, Predicates.alwaysTrue());
	}
	
	/**
	 * 
	 * @param <T>
	 * @param type
	 * @param typeFilter
	 * @param test
	 * @return true if every entry is a {@link T} instance and typeFilter.test(thisClass.class) and passes {@link test}, and there exist some entries
	 */
	public <T> boolean isExclusive(Class<T> type, Predicate<Class<? extends T>> typeFilter, Predicate<? super T> test) {
		// Records whether any non-empty bucket was seen, so an instance with no objects yields
		// false.
		boolean isPresent = false;
		for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet()) {
			if (entry.getValue().isEmpty())
				continue;
			final Class entryType = entry.getKey();
			// A single non-empty bucket of the wrong type, or a single object failing test, ends
			// the search with false.
			if (type.isAssignableFrom(entryType) && typeFilter.test(entryType)) {
				if (entry.getValue().stream().map(o -> type.cast(o)).allMatch(test))
					isPresent = true;
				else
					return false;
			} else
				return false;
		}
		return isPresent;
	}

	public Collection<?> flatten() {
		// Passes each bucket through unchanged as the mapping, joining all buckets into one
		// collection.
		return theUtil.flatMap(d_hash.values(), so -> so);
	}

	@SuppressWarnings("unchecked")
	@Override
	public SetMetrics clone() {
		// Rebuilds through add instead of super.clone, so the copy gets its own Hashtable and
		// bucket sets while sharing the objects themselves.
		final SetMetrics copy = new SetMetrics(d_identityHashes);
		for (Map.Entry<Class, Set<Object>> kvPair : d_hash.entrySet())
			for (Object o : kvPair.getValue())
				copy.add(o);
		return copy;
	}
	
	/**
	 * Returns the symmetric difference: the objects of this that other does not contain, then the
	 * objects of other that this does not contain. For this {a, b} and other {b, c} the result is
	 * {a, c}, in a set of this instance's kind.
	 */
	public Set<Object> difference(SetMetrics other) {
		final Set<Object> result = newSet();
		BiConsumer<SetMetrics, SetMetrics> compute = (set1, set2) ->
			set1.d_hash.values().stream()
				.flatMap(set->set.stream())
				.filter(o -> !set2.contains(o))
				.forEach(result::add);
		compute.accept(this, other);
		compute.accept(other, this);
		return result;
	}
	
	@Override
	public String toString() {
		return String.format("SetMetrics[d_identityHashes=%s,d_hash=%s]", 
				d_identityHashes, d_hash.toString());
	}
	
}
