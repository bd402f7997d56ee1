/*
 * Holds one fixed value of any type as a variant. Its initial value is that value, isAlways tests
 * against it, and its list of discrete values has at most one entry, at zero seconds. Equality
 * comes in two forms: plain equals, and cyclicEquals, which passes a shared set of compared pairs
 * down into the value comparison.
 */
package melvotra.util.value;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.ICyclicSurrogate;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

/**
 * <p>
 * An immutable variant value that never changes.
 *
 */
public class ConstVariant<ValType>
implements IVariant<ValType>, Serializable, ICyclicSurrogate
{
	static final long serialVersionUID = 1;
	
	public final ValType value;
	public ConstVariant(ValType val) {
		value = val;
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj == this) ||
				(obj instanceof ConstVariant<?> && Objects.equals(((ConstVariant<?>)obj).value, value));
	}
	
	@Override
	public int hashCode() {
		return 0xE233FFA3 ^ theUtil.hashCode(value);
	}

	@Override
	public ValType getInitialValue() {return value;}
	@Override
	public boolean isAlways(ValType value) {
		return theUtil.equal(this.value, value);
	}
	
	@Override
	public List<DiscreteVariant.Entry<ValType>> getDiscreteValues(boolean includeT0) {
		if (includeT0) {
			ValType initVal = getInitialValue();
			// A null value gives no entry, so the list is empty whether or not t0 was asked for.
			if (initVal != null)
				return Collections.singletonList(new DiscreteVariant.Entry<>(new UnitDouble(0.0, SI.SECOND),
						initVal));
		}
		return Collections.emptyList();
	}
	
	@Override public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj == this) return true;
		// The exact same runtime class is required, so an instance of a subclass never matches
		// here.
		if (obj == null || !obj.getClass().equals(this.getClass())) return false;
		ConstVariant<?> cv = (ConstVariant<?>) obj;
		return theUtil.equal(value, cv.value, comparedSet);
	}
}
