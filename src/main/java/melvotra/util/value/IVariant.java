package melvotra.util.value;

import java.util.List;

/**
 * A set of values defined at various times
 *
 */
public interface IVariant<ValType>
{
	ValType getInitialValue();
	boolean isAlways(ValType val);
	/**
	 * With includeT0, a 0 s entry carrying the initial value comes before the later changes.
	 */
	List<DiscreteVariant.Entry<ValType>> getDiscreteValues(boolean includeT0);
}
