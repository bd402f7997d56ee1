package melvotra.util;

import java.util.Collection;

/** A set that compares its members by reference (==) and iterates them in insertion order. */
public class LinkedIdentityHashSet<T> extends IdentityHashSet<T>
{
	public LinkedIdentityHashSet() {
		super(new LinkedIdentityHashMap<>());
	}

	public LinkedIdentityHashSet(int expectedSize) {
		super(new LinkedIdentityHashMap<>(expectedSize));
	}

	public LinkedIdentityHashSet(Collection<? extends T> objs) {
		this(objs.size());
		addAll(objs);
	}

	/** @return a new set with the same members, in the same order */
	@Override public LinkedIdentityHashSet<T> clone() { return new LinkedIdentityHashSet<>(this); }
}
