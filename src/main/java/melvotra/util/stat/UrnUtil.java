package melvotra.util.stat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import melvotra.units.UnitDouble;

/** Helpers for making and summarising urns.
 */
public class UrnUtil
{
	/** Makes an urn from values and their weights. Values without a positive weight are left out;
	 * the weights are scaled so that they add up to 1.
	 * @return an empty urn, an urn of one value, or an {@link InfiniteUrn}
	 */
	public static <T> IUrn<T> newUrn(Map<T, Double> weights) {
		final Map<T, Double> positive = new LinkedHashMap<>();
		double total = 0;
		for(Map.Entry<T, Double> e : weights.entrySet()) {
			if(e.getValue() != null && e.getValue() > 0) {
				positive.merge(e.getKey(), e.getValue(), Double::sum);
				total += e.getValue();
			}
		}
		if(positive.isEmpty()) {
			return new Urn<>();
		}
		if(positive.size() == 1) {
			return new Urn<T>(positive.keySet().iterator().next());
		}
		final double sum = total;
		positive.replaceAll((k, w) -> w / sum);
		return new InfiniteUrn<>(positive);
	}

	/** @return the value with the largest weight (the first of equal ones), or null for an empty urn */
	public static <T> T getDominant(IUrn<T> urn) {
		T best = null;
		double bestWeight = Double.NEGATIVE_INFINITY;
		for(Map.Entry<T, Double> e : urn.getWeights().entrySet()) {
			if(e.getValue() > bestWeight) {
				best = e.getKey();
				bestWeight = e.getValue();
			}
		}
		return best;
	}

	/** The smallest, largest and weighted average value of an urn of values with units. */
	public static class UrnStats
	{
		public final UnitDouble min;
		public final UnitDouble max;
		public final UnitDouble avg;

		public UrnStats(UnitDouble min, UnitDouble max, UnitDouble avg) {
			this.min = min;
			this.max = max;
			this.avg = avg;
		}
	}

	/** Computes the statistics of an urn; the average is in the unit of the first value.
	 * @param ifEmpty gives the statistics of an empty urn
	 */
	public static UrnStats getUrnStats(IUrn<UnitDouble> urn, Supplier<UrnStats> ifEmpty) {
		final Map<UnitDouble, Double> weights = urn.getWeights();
		if(weights.isEmpty()) {
			return ifEmpty.get();
		}
		final UnitDouble first = weights.keySet().iterator().next();
		UnitDouble min = first;
		UnitDouble max = first;
		double sum = 0;
		for(Map.Entry<UnitDouble, Double> e : weights.entrySet()) {
			final UnitDouble v = e.getKey();
			min = v.compareTo(min) < 0 ? v : min;
			max = v.compareTo(max) > 0 ? v : max;
			sum += e.getValue() * v.get(first.getUnit());
		}
		return new UrnStats(min, max, new UnitDouble(sum, first.getUnit()));
	}
}
