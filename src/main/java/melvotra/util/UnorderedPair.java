package melvotra.util;

import java.util.HashSet;
import java.util.Objects;

/**
 * An extension of Pair that employs non-directional equality.
 * Specifically, a pair (x, y) is considered equal to the pair (z, w) if and
 * only if "x == z and y == w" or "x == w and y == z".
 * That is, when using %UnorderedPair%, the position of a value is ignored.
 */
public class UnorderedPair<T1, T2> extends Pair<T1,T2>
{

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 8179362397150693723L;

	public UnorderedPair(T1 o1, T2 o2) {
		super(o1, o2);
	}
	
	/**
	 * Matches any UnorderedPair subclass, while cyclicEquals requires the exact same class.
	 */
	@Override
	public boolean equals(Object obj) {
		//(there is now a deep "cyclicEquals" below)
		if (!(obj instanceof UnorderedPair)) return false;
		UnorderedPair<?, ?> pair = (UnorderedPair<?, ?>)obj;
		//T1:T1 and T2:T2
		return (Objects.equals(v1, pair.v1) && Objects.equals(v2, pair.v2)) ||
			//T1:T2 and T2:T1
			(Objects.equals(v1, pair.v2) && Objects.equals(v2, pair.v1));
	}

	//---
	//This is a cyclic safe deep equals
	//---
	
	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object,Object>> comparedSet) {
		if (obj == this) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		@SuppressWarnings("unchecked")
		UnorderedPair<Object,Object> pair = (UnorderedPair<Object,Object>)obj;
		return
				//T1:T1 and T2:T2
				(theUtil.equal(v1, pair.v1, comparedSet) && theUtil.equal(v2, pair.v2, comparedSet)) ||
				//T1:T2 and T2:T1
				(theUtil.equal(v1, pair.v2, comparedSet) && theUtil.equal(v2, pair.v1, comparedSet))
		;
	}
	
	@Override
	public int hashCode() {
		// A sum is order-independent, so (a, b) and (b, a) hash alike as equals requires, e.g.
		// element hashes 3 and 5 give 8 either way.
		return Objects.hashCode(v1) + Objects.hashCode(v2);
	}

}
