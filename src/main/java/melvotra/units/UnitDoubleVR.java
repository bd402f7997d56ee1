package melvotra.units;

import melvotra.util.ValueRange;

/** Range of valid values with units; bounds and values are compared in compatible units.
 */
public class UnitDoubleVR extends ValueRange<UnitDouble>
{
	private static final UnitDoubleVR s_unbounded = new UnitDoubleVR(null, null, true, true);

	protected UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive)
	{
		super(min, max, minInclusive, maxInclusive, UnitDouble::compareTo);
	}

	/** Range accepting every value. */
	public static UnitDoubleVR unbounded()
	{
		return s_unbounded;
	}

	/** Range of the values above min (or equal to it if inclusive). */
	public static UnitDoubleVR above(UnitDouble min, boolean inclusive)
	{
		return new UnitDoubleVR(min, null, inclusive, true);
	}
}
