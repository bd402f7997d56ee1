package melvotra.util;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

/**
 * Draws values at random, each with a probability in proportion to its weight.
 */
public class WeightedRng<T> {
	private final Object[] d_values;
	/** running sums of the weights */
	private final double[] d_cumWeights;

	public WeightedRng(Map<T, Double> weights) {
		d_values = new Object[weights.size()];
		d_cumWeights = new double[weights.size()];
		double sum = 0;
		int m = 0;
		for (Map.Entry<T, Double> e : weights.entrySet()) {
			sum += e.getValue();
			d_values[m] = e.getKey();
			d_cumWeights[m++] = sum;
		}
	}

	@SuppressWarnings("unchecked")
	public T nextValue(Random rgen) {
		if (d_values.length == 0) return null;
		double r = rgen.nextDouble() * d_cumWeights[d_cumWeights.length - 1];
		int ix = Arrays.binarySearch(d_cumWeights, r);
		ix = ix < 0 ? -ix - 1 : ix + 1;
		//skip zero weights and round-off past the end
		while (ix < d_values.length - 1 && d_cumWeights[ix] <= r) ix++;
		return (T) d_values[Math.min(ix, d_values.length - 1)];
	}
}
