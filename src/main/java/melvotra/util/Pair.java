package melvotra.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;

/** An immutable ordered pair of values. */
public class Pair<T1, T2> implements Serializable, ICyclicSurrogate
{
	private static final long serialVersionUID = 1L;

	public final T1 v1;
	public final T2 v2;

	public Pair(T1 v1, T2 v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		Pair<?, ?> pair = (Pair<?, ?>)obj;
		return Objects.equals(v1, pair.v1) && Objects.equals(v2, pair.v2);
	}

	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj == this) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		Pair<?, ?> pair = (Pair<?, ?>)obj;
		return theUtil.equal(v1, pair.v1, comparedSet) && theUtil.equal(v2, pair.v2, comparedSet);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(v1) + Objects.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
