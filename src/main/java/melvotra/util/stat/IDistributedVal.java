package melvotra.util.stat;

import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

/** A probability distribution of values of type T. */
public interface IDistributedVal<T> {

    /** If this distribution always returns a single constant value, return true; otherwise return false. */
    boolean isConstant();

    /** Return a randomly sampled value according to this object's probability distribution.
     * @param r the random number generator
     * @return T */
    T getValue(Random r);

    /** Return the distribution of values formatted as a string.
     *  @param formatToUserValue operator applied to units when formatting
     *  @return String */
    String format(UnaryOperator<Unit> formatToUserValue);

    /**
     * Restated for documentation only; every object inherits toString from Object, so no
     * implementation is required to provide its own.
     */
    @Override
    String toString();

}
