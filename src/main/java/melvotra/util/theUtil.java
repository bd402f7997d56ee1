package melvotra.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParsePosition;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** General static helpers: tolerant comparisons, cycle-safe equality, filtered/mapped collection views, reflection. */
@SuppressWarnings("unchecked")
public class theUtil {

//Tolerant double comparisons

	public static boolean eq(double a, double b, double tol) { return Math.abs(a - b) <= tol; }
	public static boolean lt(double a, double b, double tol) { return a < b - tol; }
	public static boolean le(double a, double b, double tol) { return a <= b + tol; }
	public static boolean ge(double a, double b, double tol) { return a >= b - tol; }
	public static boolean eq0(double a, double tol) { return Math.abs(a) <= tol; }
	public static boolean gt0(double a, double tol) { return a > tol; }

	/** @return 0 if a and b are within tol, else the sign of a - b */
	public static int compare(double a, double b, double tol) {
		return eq(a, b, tol) ? 0 : Double.compare(a, b);
	}

	/** @return 0 if a and b differ by at most tol relative to the larger magnitude, else the sign of a - b */
	public static int relCompare(double a, double b, double tol) {
		return Math.abs(a - b) <= tol * Math.max(Math.abs(a), Math.abs(b)) ? 0 : Double.compare(a, b);
	}

//Equality and hashing

	/** Equality that looks into arrays and follows {@link ICyclicSurrogate}s safely. */
	public static boolean equal(Object a, Object b) {
		if (a instanceof ICyclicSurrogate || a instanceof Object[]) return equal(a, b, new HashSet<>());
		return Objects.deepEquals(a, b);
	}

	/** A reference compared by identity, so comparedSet never calls the compared objects' equals/hashCode. */
	private record Ref(Object obj) {
		@Override public boolean equals(Object o) { return o instanceof Ref r && r.obj == obj; }
		@Override public int hashCode() { return System.identityHashCode(obj); }
	}

	/**
	 * Cycle-safe deep equality: a pair of {@link ICyclicSurrogate}s already being compared (in comparedSet) counts as
	 * equal, as any difference is found where the first comparison of the pair goes on.
	 */
	public static boolean equal(Object a, Object b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		if (a instanceof ICyclicSurrogate sa) {
			if (!comparedSet.add(new UnorderedPair<>(new Ref(a), new Ref(b)))) return true;
			return sa.cyclicEquals(b, comparedSet);
		}
		if (a instanceof Object[] a1 && b instanceof Object[] a2)
			return a1.getClass() == a2.getClass() && surrogateListsEqual(Arrays.asList(a1), Arrays.asList(a2), comparedSet);
		return Objects.deepEquals(a, b);
	}

	/** @return whether the lists have equal elements, compared with {@link #equal(Object, Object, HashSet)} */
	public static boolean surrogateListsEqual(List<?> l1, List<?> l2, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (l1.size() != l2.size()) return false;
		Iterator<?> it2 = l2.iterator();
		for (Object o1 : l1)
			if (!equal(o1, it2.next(), comparedSet)) return false;
		return true;
	}

	/** Like {@link #equal(Object, Object, HashSet)}, also comparing lists and map values element-wise. */
	public static boolean robustEqual(Object a, Object b, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (a instanceof List<?> l1 && b instanceof List<?> l2) return surrogateListsEqual(l1, l2, comparedSet);
		if (a instanceof Map<?, ?> m1 && b instanceof Map<?, ?> m2) {
			if (!m1.keySet().equals(m2.keySet())) return false;
			for (Map.Entry<?, ?> e : m1.entrySet())
				if (!robustEqual(e.getValue(), m2.get(e.getKey()), comparedSet)) return false;
			return true;
		}
		return equal(a, b, comparedSet);
	}

	/** Null-safe hash code; arrays hash by content. */
	public static int hashCode(Object o) {
		if (o == null) return 0;
		return o.getClass().isArray() ? Arrays.deepHashCode(new Object[] {o}) : o.hashCode();
	}

//Collection views

	/** A read-only view of the elements of base that are of type and pass filter. */
	private static class FilteredColl<T> extends AFilteredCollection<T, Object> {
		private final Class<T> d_type;
		private final Predicate<? super T> d_filter;

		FilteredColl(Collection<?> base, Class<T> type, Predicate<? super T> filter) {
			super(base);
			d_type = type;
			d_filter = filter;
		}

		@Override public Predicate<? super T> getFilter() { return d_filter; }
		@Override protected boolean accept(Object o) { return d_type.isInstance(o) && d_filter.test((T)o); }
		@Override public Iterator<T> iterator() { return new FilteredIterator<>(getBase().iterator(), d_type, d_filter); }
	}

	private static class FilteredSet<T> extends FilteredColl<T> implements Set<T> {
		FilteredSet(Set<?> base, Class<T> type, Predicate<? super T> filter) {
			super(base, type, filter);
		}

		@Override
		public boolean equals(Object o) {
			return o == this || (o instanceof Set<?> s && s.size() == size() && containsAll(s));
		}

		@Override
		public int hashCode() {
			int h = 0;
			for (T o : this) h += Objects.hashCode(o);
			return h;
		}
	}

	/** @return a read-only view of the elements of objs that pass filter */
	public static <T> AFilteredCollection<T, Object> filter(Collection<? extends T> objs, Predicate<? super T> filter) {
		return new FilteredColl<>(objs, (Class<T>)Object.class, filter);
	}

	/** @return a read-only view of the members of objs that pass filter */
	public static <T> Set<T> filter(Set<? extends T> objs, Predicate<? super T> filter) {
		return new FilteredSet<>(objs, (Class<T>)Object.class, filter);
	}

	/** @return a read-only view of the elements of objs that are of type */
	public static <T> Collection<T> filter(Collection<?> objs, Class<T> type) {
		return new FilteredColl<>(objs, type, Predicates.alwaysTrue());
	}

	/** @return a read-only view of the members of objs that are of type */
	public static <T> Set<T> filter(Set<?> objs, Class<T> type) {
		return new FilteredSet<>(objs, type, Predicates.alwaysTrue());
	}

	/** @return a read-only view of the members of objs that are of type and pass filter */
	public static <T> Set<T> filter(Set<?> objs, Class<? super T> type, Predicate<? super T> filter) {
		return new FilteredSet<>(objs, (Class<T>)type, filter);
	}

	/** @return a view of list with func applied to each element */
	public static <InT, OutT> List<OutT> map(List<? extends InT> list, Function<? super InT, ? extends OutT> func) {
		class Mapped extends AbstractList<OutT> implements RandomAccess {
			@Override public OutT get(int index) { return func.apply(list.get(index)); }
			@Override public int size() { return list.size(); }
		}
		return new Mapped();
	}

	/** @return a view of objs with func applied to each element */
	public static <InT, OutT> Collection<OutT> map(Collection<? extends InT> objs, Function<? super InT, ? extends OutT> func) {
		return new AbstractCollection<>() {
			@Override public Iterator<OutT> iterator() { return new MappedIterator<>(objs.iterator(), func); }
			@Override public int size() { return objs.size(); }
		};
	}

	/** @return a view of set with the one-to-one func applied to each member */
	public static <InT, OutT> Set<OutT> map(Set<? extends InT> set, Function<? super InT, ? extends OutT> func) {
		return new AbstractSet<>() {
			@Override public Iterator<OutT> iterator() { return new MappedIterator<>(set.iterator(), func); }
			@Override public int size() { return set.size(); }
		};
	}

	/**
	 * @return a view of set with the one-to-one func applied to each member; members of outType are added,
	 * removed and looked up in set through invFunc
	 */
	public static <InT, OutT> Set<OutT> map(Set<InT> set, Function<? super InT, ? extends OutT> func,
			Function<? super OutT, ? extends InT> invFunc, Class<OutT> outType) {
		return new AbstractSet<>() {
			@Override public Iterator<OutT> iterator() { return new MappedIterator<>(set.iterator(), func); }
			@Override public int size() { return set.size(); }
			@Override public boolean add(OutT o) { return set.add(invFunc.apply(o)); }
			@Override public boolean contains(Object o) { return outType.isInstance(o) && set.contains(invFunc.apply((OutT)o)); }
			@Override public boolean remove(Object o) { return outType.isInstance(o) && set.remove(invFunc.apply((OutT)o)); }
		};
	}

	/** @return the elements of the collections that func gives for each element of objs, in order */
	public static <InT, OutT> Collection<OutT> flatMap(Collection<? extends InT> objs,
			Function<? super InT, ? extends Collection<? extends OutT>> func) {
		List<OutT> result = new ArrayList<>();
		for (InT o : objs)
			result.addAll(func.apply(o));
		return result;
	}

	/** @return [func(0), ..., func(count-1)] */
	public static <T> List<T> toList(IntFunction<? extends T> func, int count) {
		List<T> result = new ArrayList<>(count);
		for (int m = 0; m < count; m++)
			result.add(func.apply(m));
		return result;
	}

	public static <T> T[] toArray(Collection<? extends T> objs, Class<T> type) {
		return objs.toArray((T[])java.lang.reflect.Array.newInstance(type, objs.size()));
	}

	public static int[] toIntArray(Collection<Integer> ints) {
		return ints.stream().mapToInt(Integer::intValue).toArray();
	}

//Text

	/** @return whether text matches pattern, where '*' stands for any run of characters and '?' for one character */
	public static boolean wildcardMatch(String text, String pattern, boolean ignoreCase) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("(?=[*?])|(?<=[*?])"))
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(text).matches();
	}

	private static final Pattern s_double = Pattern.compile(
			"[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?|[+-]?(Infinity|NaN)");

	/**
	 * Parses a number in Java's syntax (e.g. "1.5e-3") starting at pos, and moves pos past it.
	 * @throws NumberFormatException if no number starts at pos
	 */
	public static double parseDoubleRobust(String text, ParsePosition pos) {
		Matcher m = s_double.matcher(text);
		m.region(pos.getIndex(), text.length());
		if (!m.lookingAt()) throw new NumberFormatException(text.substring(pos.getIndex()));
		pos.setIndex(m.end());
		return Double.parseDouble(m.group());
	}

//System properties

	/** @return whether the system property is set to true or set with no value (e.g. -Ddebug) */
	public static boolean testSystemProp(String name) {
		String val = System.getProperty(name);
		return val != null && (val.isEmpty() || Boolean.parseBoolean(val));
	}

	/** @return the parsed system property, or an empty (unsupported) value if the property is not set */
	public static <T> PropValue<T> getSystemPropOpt(String name, Function<String, T> parser) {
		String val = System.getProperty(name);
		return val == null ? PropValue.unsupported() : PropValue.of(parser.apply(val));
	}

	public static boolean testAny(int flags, int testFlags) {
		return (flags & testFlags) != 0;
	}

//Threads

	/** @throws CancellationException if the current thread was interrupted */
	public static void throwIfInterrupted() {
		if (Thread.currentThread().isInterrupted()) throw new CancellationException();
	}

//Reflection

	/** @return the type as a generic class, for calls that need a Class&lt;T&gt; of a generic type */
	public static <T> Class<T> makeGeneric(Class<?> type) {
		return (Class<T>)type;
	}

	/** @return the values of the public static fields declared by clazz that are instances of type, in declaration order */
	public static <T> List<T> getAllDeclaredPublicStaticMembers(Class<?> clazz, Class<? super T> type) {
		List<T> result = new ArrayList<>();
		for (Field field : clazz.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) continue;
			try {
				Object val = field.get(null);
				if (type.isInstance(val)) result.add((T)val);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return result;
	}

	/** @return the value mapped to type or else to its nearest superclass or interface; null if none */
	@SuppressWarnings("unchecked")
	public static <V> V findObjectForClass(Map<Class, ?> map, Class<?> type) {
		Deque<Class<?>> open = new ArrayDeque<>();
		Set<Class<?>> seen = new HashSet<>();
		open.add(type);
		while (!open.isEmpty()) {
			Class<?> c = open.removeFirst();
			if (!seen.add(c)) continue;
			V val = (V) map.get(c);
			if (val != null) return val;
			if (c.getSuperclass() != null) open.addLast(c.getSuperclass());
			open.addAll(Arrays.asList(c.getInterfaces()));
		}
		return null;
	}

	/** Sets a final instance field (e.g. after deserialization). */
	public static void assignFinalField(Object obj, Class<?> clazz, String name, Object value) throws ReflectiveOperationException {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		field.set(obj, value);
	}
}
