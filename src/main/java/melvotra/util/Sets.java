/*
 * Builds pre-sized sets from varargs, and copies collections into new sets with extra elements
 * added; the fromArray methods share fillSet, which adds each element and returns the set it was
 * given.
 */
package melvotra.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Sets {
	public static <T> HashSet<T> fromArrayHS(T ...objs) {
		// A capacity of n/0.75+1 holds n elements under the default 0.75 load factor without
		// resizing; 6 elements give 8+1 = 9.
		final HashSet<T> set = new HashSet<>((int)(objs.length / 0.75) + 1);
		return fillSet(set, objs);
	}

	public static <T> LinkedHashSet<T> fromArrayLHS(T ...objs) {
		final LinkedHashSet<T> set = new LinkedHashSet<>((int)(objs.length / 0.75) + 1);
		return fillSet(set, objs);
	}
	
	public static <T> IdentityHashSet<T> fromArrayIHS(T ...objs) {
		final IdentityHashSet<T> set = new IdentityHashSet<>((int)(objs.length / 0.75) + 1);
		return fillSet(set, objs);
	}
	
	public static <T> LinkedIdentityHashSet<T> fromArrayLIHS(T ...objs) {
		final LinkedIdentityHashSet<T> set = new LinkedIdentityHashSet<>((int)(objs.length / 0.75) + 1);
		return fillSet(set, objs);
	}
	
	public static <SetType extends Set<ObjType>, ObjType> SetType fillSet(SetType set, ObjType ...objs) {
		for (ObjType obj : objs)
			set.add(obj);
		return set;
	}
	
	/**
	 * Copies the input collection and never changes it; duplicates in objs collapse into one
	 * element.
	 */
	public static <T> HashSet<T> appendHS(Collection<? extends T> set, T ...objs) {
		final HashSet<T> newSet = new HashSet<>(set);
		for (T obj : objs)
			newSet.add(obj);
		return newSet;
	}
	
	public static <T> LinkedHashSet<T> appendLHS(Collection<? extends T> set, T ...objs) {
		final LinkedHashSet<T> newSet = new LinkedHashSet<>(set);
		for (T obj : objs)
			newSet.add(obj);
		return newSet;
	}
}
