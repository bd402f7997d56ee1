package melvotra.util.stat;

import java.util.Random;

import melvotra.units.UnitDouble;

/** A probability distribution of a continuous UnitDouble variable. */
public interface ICurve extends IDistributedVal<UnitDouble> {

    /** Return a randomly sampled value that is within this curve's range.
     * @param rand the random number generator
     * @return UnitDouble */
    @Override
    UnitDouble getValue(Random rand);

    /** Return the min or lower bound for this curve's range.
     * @return UnitDouble */
    UnitDouble getMin();

    /** Return the max or upper bound for this curve's range.
     * @return UnitDouble */
    UnitDouble getMax();

    /** Return this curve's average value.
     *  @return UnitDouble */
    UnitDouble getAvg();

    /**
     * Redeclared only to flag that curves should describe themselves; Object already supplies
     * toString, so implementors are not forced to override it.
     */
    @Override
    String toString();

}
