package melvotra.util;

import java.util.HashSet;

/**
 * A value whose deep equality may run through cycles of references. {@link theUtil#equal(Object, Object, HashSet)}
 * records the pairs being compared in comparedSet, so a pair met again is taken as equal instead of recursing forever.
 */
public interface ICyclicSurrogate
{
	/** Deep equals; compare members with {@link theUtil#equal(Object, Object, HashSet)} passing comparedSet on. */
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet);
}
