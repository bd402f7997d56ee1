/*
 * Pairs an initial value with a public array of time-stamped entries to make a variant that can
 * change over time. Hashing, equals, cyclicEquals and isAlways each combine the initial value with
 * every entry. getDiscreteValues can put the initial value in front as a zero-second entry.
 */
package melvotra.util.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.ICyclicSurrogate;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

/**
 * <p>
 * An immutable variant that changes at discrete times. See also {@link #entries}
 *
 */
public class DiscreteVariant<ValType>
implements IVariant<ValType>, Serializable, ICyclicSurrogate 
{
	static final long serialVersionUID = 1;
	
	final public ValType initVal;
	final public Entry<ValType>[] entries;
	
	protected DiscreteVariant(final ValType initVal, Entry<ValType>[] entries) {
		this.initVal = initVal;
		// The array is stored as passed, without a copy, so whoever builds it must leave it
		// unchanged afterwards.
		this.entries = entries;
	}
	
	@Override
	public int hashCode() {
		int hash = theUtil.hashCode(initVal);
		// Entry hashes are summed, so reordering the entries leaves the hash unchanged. Arrays
		// that are equal in order still hash alike, as equals requires.
		for (Entry<ValType> entry : entries)
			hash += entry.hashCode();
		return 0xA3324ABE ^ hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj == this) || (obj instanceof DiscreteVariant
				&& Objects.equals(((DiscreteVariant<?>)obj).initVal, initVal)
				&& Arrays.equals(((DiscreteVariant<?>)obj).entries, entries));
	}
	
	@Override
	public ValType getInitialValue() {return initVal;}
	@Override
	public boolean isAlways(ValType value) {
		// True only when initVal and every entry value match. With initial value 1 and entries 1
		// and 2, the second entry makes it false.
		return theUtil.equal(initVal, value) &&
				Stream.of(entries).allMatch(e->theUtil.equal(e.val, value));
	}
	
	@Override
	public List<Entry<ValType>> getDiscreteValues(boolean includeT0) {
		if (includeT0) {
			List<Entry<ValType>> entries = new ArrayList<>(1 + this.entries.length);
			entries.add(new Entry<>(new UnitDouble(0.0, SI.SECOND), initVal));
			entries.addAll(Arrays.asList(this.entries));
			return entries;
		}
		else {
			// This is a fixed-size list view over the entries array itself.
			return Arrays.asList(this.entries);
		}
	}
	
	/**
	 * Note: Derived classes must override <code>equals()</code> if they add data fields.
	 *
	 */
	@Override public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj == this) return true;
		if (obj == null || !obj.getClass().equals(this.getClass())) return false;
		DiscreteVariant<?> cv = (DiscreteVariant<?>) obj;
		return theUtil.equal(initVal, cv.initVal, comparedSet) && theUtil.surrogateListsEqual(Arrays.asList(entries),
				Arrays.asList(cv.entries), comparedSet);
	}
	
	public static class Entry<ValType>
	implements Serializable, Comparable<Entry<ValType>>, ICyclicSurrogate 
	{
		static final long serialVersionUID = 1;
		
		public final UnitDouble t;
		public final ValType val;
		
		public Entry(UnitDouble t, ValType val) {
			this.t = t;
			this.val = val;
		}
		
		@Override
		public boolean equals(Object obj) {
			return (obj == this) || (obj instanceof Entry<?> && ((Entry<?>)obj).t.equals(t) &&
					Objects.equals(((Entry<?>)obj).val, val));
		}
		
		@Override
		public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
			if (obj == this) return true;
			if (obj == null || !getClass().equals(obj.getClass())) return false;
			Entry<?> entry = (Entry<?>) obj;
			return t.equals(entry.t) && theUtil.equal(val, entry.val, comparedSet);
		}
		
		@Override
		public int hashCode() {
			// XOR binds looser than +, so the constant is XORed with the sum of the time hash and
			// the value hash.
			return 0x9234FEEA ^ theUtil.hashCode(t) + theUtil.hashCode(val);
		}
		
		@Override
		public int compareTo(Entry<ValType> o) {
			// Orders by time only. Two entries at 2 s with different values compare as 0, although
			// equals tells them apart.
			return t.compareTo(o.t);
		}
	}
}
