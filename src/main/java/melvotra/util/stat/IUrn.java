package melvotra.util.stat;

import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

/** An urn of balls: a discrete probability distribution of values of type T. */
public interface IUrn<T> extends IDistributedVal<T>
{
	/** Calls consumer once for each distinct ball value. */
	public void forEach(Consumer<T> consumer);

	/** @return the distinct ball values */
	public Stream<T> stream();

	public boolean isEmpty();

	/** Adds the distinct ball values to unique. */
	public void getUnique(Collection<? super T> unique);

	/** @return each distinct ball value with its probability (the probabilities add up to 1) */
	public Map<T, Double> getWeights();

	public IUrnSampler<T> getSampler(Random r);

	/** @return the urn described with valFormatter applied to its values */
	public String format2(Function<T, String> valFormatter);

	/** UnitDouble balls are shown in the unit that formatToUserValue gives for their own unit. */
	@Override
	public default String format(UnaryOperator<Unit> formatToUserValue) {
		return format2(v -> v instanceof UnitDouble ud
				? Global.format(ud, formatToUserValue.apply(ud.getUnit())) : String.valueOf(v));
	}
}
