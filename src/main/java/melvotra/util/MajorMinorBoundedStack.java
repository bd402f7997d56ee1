package melvotra.util;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.function.Predicate;

/**
 * A stack of major and minor entries (e.g. undo operations that change the model and ones that only change
 * the selection) that bounds the runs of consecutive minor entries: a run lying under a major entry keeps
 * at most maxBuriedMinors entries, the run at the top of the stack at most maxTopMinors. When a run grows
 * past its bound its oldest entries are dropped. Major entries are never dropped.
 *
 * @param <T> entry type
 */
public class MajorMinorBoundedStack<T> {
	private final List<T> d_entries = new ArrayList<>(); // bottom first
	private final int d_maxBuriedMinors;
	private final int d_maxTopMinors;
	private final Predicate<? super T> d_isMajor;

	/**
	 * @param maxBuriedMinors most minor entries kept directly under a major entry
	 * @param maxTopMinors most minor entries kept at the top of the stack
	 * @param isMajor tells major entries
	 */
	public MajorMinorBoundedStack(int maxBuriedMinors, int maxTopMinors, Predicate<? super T> isMajor) {
		d_maxBuriedMinors = maxBuriedMinors;
		d_maxTopMinors = maxTopMinors;
		d_isMajor = isMajor;
	}

	/** Pushes entry, then trims the run of minor entries it lies on (major) or ends (minor). */
	public void push(T entry) {
		boolean major = d_isMajor.test(entry);
		int end = major ? d_entries.size() : d_entries.size() + 1; // end of the run to trim
		d_entries.add(entry);
		int start = end;
		while (start > 0 && !d_isMajor.test(d_entries.get(start - 1)))
			start--;
		int excess = (end - start) - (major ? d_maxBuriedMinors : d_maxTopMinors);
		if (excess > 0)
			d_entries.subList(start, start + excess).clear();
	}

	/** @return the top entry, removed */
	public T pop() {
		if (d_entries.isEmpty())
			throw new EmptyStackException();
		return d_entries.remove(d_entries.size() - 1);
	}

	/** @return the top entry */
	public T peek() {
		if (d_entries.isEmpty())
			throw new EmptyStackException();
		return d_entries.get(d_entries.size() - 1);
	}

	public int size() {
		return d_entries.size();
	}

	public void clear() {
		d_entries.clear();
	}

	/** @return a copy of the entries, bottom first */
	public List<T> toList() {
		return new ArrayList<>(d_entries);
	}
}
