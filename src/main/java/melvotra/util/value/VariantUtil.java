/*
 * Builds variants from an initial value and time-stamped entries, and reads, replaces or describes
 * a variant's initial value. It chooses ConstVariant when no change remains and DiscreteVariant
 * otherwise. Every construction path ends in the list overload of newVariant, which sorts the
 * entries by time and lets a zero-time entry override the given initial value.
 */
package melvotra.util.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jscience.physics.units.SI;

import melvotra.Intl;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

public class VariantUtil
{	
	public static <ValType> IVariant<ValType> newVariant(List<DiscreteVariant.Entry<ValType>> vals) {
		// The precondition is checked only when assertions are on: the list must be non-empty and
		// its first entry must be at 0 s. That entry supplies the initial value.
		assert vals.size() >= 1 && vals.get(0).t.getValue(SI.SECOND) == 0;
		ValType initVal = vals.get(0).val;
		if (vals.size() == 1) return newVariant(initVal);
		List<DiscreteVariant.Entry<ValType>> entries = new ArrayList<>(vals);
		entries.remove(0);
		return newVariant(initVal, entries);
	}
	@SuppressWarnings("unchecked")
	public static <ValType> IVariant<ValType> newVariant(ValType initVal, DiscreteVariant.Entry<ValType>... vals) {
		return newVariant(initVal, Arrays.asList(vals));
	}
	
	public static <ValType> IVariant<ValType> newVariant(ValType initVal, List<DiscreteVariant.Entry<ValType>> vals) {
		vals = new ArrayList<>(vals);
		Collections.sort(vals);
		
		// Example: initVal 5 with entries at 2 s → 7 and 0 s → 3 sorts to 0 s, 2 s. The initial
		// value becomes 3 and one entry remains, giving a DiscreteVariant. Only the first
		// zero-time entry is taken.
		if (!vals.isEmpty() && vals.get(0).t.equals(new UnitDouble(0.0, SI.SECOND))) {
			initVal = vals.get(0).val;
			vals = vals.subList(1, vals.size());
		}
		
		if (vals.isEmpty())
			return new ConstVariant<>(initVal);
		else
			return new DiscreteVariant<ValType>(initVal, vals.toArray(new DiscreteVariant.Entry[vals.size()]));
	}
	
	public static <ValType> ValType getInitialValue(IVariant<ValType> var) {
		return var.getInitialValue();
	}
	
	/**
	 * 
	 * @return a <code>null</code> if var does not extend
	 * {@link ConstVariant<ValType>} or {@link DiscreteVariant<ValType>}
	 */
	public static <ValType> IVariant<ValType> setInitialValue(IVariant<ValType> var,
			ValType initVal)
	{
		if (var instanceof ConstVariant<?>)
			return newVariant(initVal);
		else if (var instanceof DiscreteVariant<?>)
			return newVariant(initVal, ((DiscreteVariant<ValType>)var).entries);
		else {
			// Any other IVariant implementation fails the assertion, or yields null when
			// assertions are off.
			assert false;
			return null;
		}
	}
	
	public static <ValType> List<DiscreteVariant.Entry<ValType>> getDiscreteValues(IVariant<ValType> var,
			boolean includeT0)
	{
		return var.getDiscreteValues(includeT0);
	}
	
	public static String describeUDVariant(IVariant<UnitDouble> variant, IUnitSrc unitType) {
		return describeVariant(variant, v -> Global.format(v, unitType));
	}
	
	public static <T> String describeVariant(IVariant<T> variant, Function<T, String> formatVal) {
		if (variant instanceof ConstVariant<?>) {
			ConstVariant<T> cvar = (ConstVariant<T>) variant;
			return String.format(Intl.intl("Always %s"), formatVal.apply(cvar.value));
		}
		else if (variant instanceof DiscreteVariant<?>) {
			DiscreteVariant<T> dvar = (DiscreteVariant<T>) variant;
			return String.format(Intl.intl("t(0) = %s, ..."), formatVal.apply(dvar.initVal));
		}
		return "";
	}
}
