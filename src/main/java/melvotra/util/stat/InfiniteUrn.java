/*
 * Stores a weighted set of values as an array of entries ordered by cumulative weight, so a random
 * double in [0,1) picks a value by binary search. Constructors turn a weight map, a list of
 * equally likely values, or alternating value and weight arguments into a map. init drops weights
 * of zero or less from that map and builds the cumulative array. getWeights rebuilds each value's
 * weight from the gaps between cumulative starts, and equals, hashCode, getSampler and toString
 * all work from it. distribute turns the weights into a finite Urn of whole balls, and the nested
 * Sampler yields values in a fixed repeating order whose frequencies follow the weights.
 */
package melvotra.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jscience.physics.units.NonSI;

import melvotra.Intl;
import melvotra.util.Global;
import melvotra.util.ICyclicSurrogate;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.UnorderedPair;
import melvotra.util.theUtil;

/** An urn (weighted probability distribution) of any Java object.
 * The positive weights are expected to add up to 1. */
public class InfiniteUrn<T> implements IUrn<T>, Serializable, ICyclicSurrogate {

    private static final long serialVersionUID = 1L;

    /** A value together with the cumulative weight of all values before it.
     * @param <T> */
    private static class Entry<T> implements Comparable<Double>, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Sum of the weights of all earlier entries; this entry owns the interval from f up to the
         * next entry's f, or up to 1 for the last entry.
         */
        public final double f;
        public final T val;

        public Entry(double f_, T val_) {
            f = f_;
            val = val_;
        }

        @Override
        public int compareTo(Double v) {
            return Double.compare(f, v);
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof Entry && Objects.equals(((Entry<?>) obj).val, val) && ((Entry<?>) obj).f == f;
        }

        @Override
        public int hashCode() {
            return 0x34AF938 ^ Double.hashCode(f) + Objects.hashCode(val);
        }

    }

    /**
     * Kept in map iteration order; since only positive weights are stored, f rises strictly from 0
     * along the array.
     */
    private Entry<T>[] d_ballWeights;

    /**
     * Example: weights a=0.5, b=0.3, c=0.2 give entries (0,a), (0.5,b), (0.8,c). Skipped weights
     * leave unused slots, so the array is cut to the count kept. The sum check runs only when
     * assertions are enabled.
     */
    private static <T> Entry<T>[] init(Map<T,Double> ballWeights) {
        @SuppressWarnings("unchecked") final Entry<T>[] weights = new Entry[ballWeights.size()];
        int ix = 0;
        double f = 0;
        for(Map.Entry<T,Double> mentry : ballWeights.entrySet()) {
            if(mentry.getValue() <= 0D) continue;
            weights[ix++] = new Entry<T>(f, mentry.getKey());
            f += mentry.getValue();
        }
        @SuppressWarnings("unchecked") Entry<T>[] entries = (ix < ballWeights.size() ? Arrays.copyOf(weights, ix) : weights);
        assert theUtil.eq(f, 1D, 1E-6) : String.format("The sum of the positive weights of a %s must add to 1.", InfiniteUrn.class.getSimpleName());
        return entries;
    }

    public InfiniteUrn(Map<T,Double> ballWeights) {
        d_ballWeights = init(ballWeights);
    }

    @SuppressWarnings("unchecked")
    public InfiniteUrn(T... uniformVals) {
        this(toUniformWeights(uniformVals));
    }
 
    /**
     * Each value gets 1/n, and merge adds weights for a value the map already holds, so (a, a, b)
     * gives a=2/3 and b=1/3.
     */
    private static <T> Map<T,Double> toUniformWeights(@SuppressWarnings("unchecked") T... vals) {
        assert vals.length > 0;
        final Map<T,Double> map = new LinkedIdentityHashMap<T,Double>(vals.length);
        final double weight = 1D / vals.length;
        BiFunction<Double,Double,Double> sum = Double::sum;
        for(T val : vals)
            map.merge(val, weight, sum);
        return map;
    }
    public InfiniteUrn(T val1, double weight1, Object... vals) {
        this(toWeights(val1, weight1, vals));
    }
    /**
     * Arguments after the first pair alternate value and Double weight; an odd count trips the
     * assertion, and a non-Double in a weight slot fails the cast. Weights of a repeated value are
     * summed.
     */
    @SuppressWarnings("unchecked")
    private static <T> Map<T,Double> toWeights(T val1, double weight1, Object... vals) {
        assert vals.length % 2 == 0;
        final Map<T,Double> map = new LinkedIdentityHashMap<T,Double>();
        map.put(val1, weight1);
        BiFunction<Double,Double,Double> sum = Double::sum;
        for(int m = 0; m < vals.length; m += 2)
            map.merge((T)vals[m], (Double)vals[m+1], sum);
        return map;
    }

    /**
     * The entries of this urn are replaced in every case, yet the result is an empty Urn when no
     * weights remain, a one-value Urn when one remains, and this urn otherwise.
     */
    public IUrn<T> fixZeroWeights() {
        final Map<T,Double> weightsExcludingZeros = getWeights();
        weightsExcludingZeros.entrySet().removeIf(entry -> entry.getValue() == 0);
        d_ballWeights = init(weightsExcludingZeros);
        if(weightsExcludingZeros.isEmpty()) return new Urn<>();
        if(weightsExcludingZeros.size() == 1) return new Urn<>(weightsExcludingZeros.keySet().iterator().next());
        return this;
    }

    @Override
    public int hashCode() {
        // Built from the rebuilt weight map, matching equals, which compares those maps.
        return 0x5987FA ^ getWeights().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof InfiniteUrn && ((InfiniteUrn<?>)obj).getWeights().equals(getWeights()));
    }

    /**
     * Requires the exact same class and entry count. Each value here must find a value there that
     * theUtil.equal accepts, sharing comparedSet, and only that first match's weight is compared,
     * as Doubles read back through getWeights.
     */
    @Override
    public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object,Object>> comparedSet) {
        if(obj == this) return true;
        if(obj == null || !obj.getClass().equals(this.getClass())) return false;
        final InfiniteUrn<?> urn = (InfiniteUrn<?>)obj;
        if(d_ballWeights.length != urn.d_ballWeights.length) return false;
        final Map<T,Double> weights1 = getWeights();
        final Map<?,Double> weights2 = urn.getWeights();
        for(Entry<T> entry1 : d_ballWeights) {
            Stream<Entry<?>> stream2 = Stream.of(urn.d_ballWeights);
            Optional<Entry<?>> entry2 = stream2.filter(e2 -> theUtil.equal(entry1.val, e2.val, comparedSet)).findFirst();
            if(entry2.isEmpty() || !weights1.get(entry1.val).equals(weights2.get(entry2.get().val))) return false;
        }
        return true;
    }

    @Override
    public boolean isConstant() {
        return d_ballWeights.length == 1;
    }

    /**
     * Values are served most likely first, each getting round(weight × ballCount) balls. Example:
     * weights 0.5, 0.3, 0.2 with 4 balls give 2, 1 and 1; with 3 balls they give 2 and 1, and the
     * loop stops before the third value.
     */
    public Urn<T> distribute(final int ballCount) {
        final Map<T,Double> distribution = getWeights();
        final List<Map.Entry<T,Double>> sortedDist = new ArrayList<Map.Entry<T,Double>>(distribution.entrySet());
        Collections.sort(sortedDist, new Comparator<Map.Entry<T,Double>>() {
            @Override
            public int compare(Map.Entry<T,Double> o1, Map.Entry<T,Double> o2) {
                return Double.compare(o2.getValue(), o1.getValue());
            }});
        final List<T> list = new ArrayList<>(ballCount);
        int remaining = ballCount;
        for(Map.Entry<T,Double> dist : sortedDist) {
            int count = (int)Math.round(dist.getValue() * ballCount);
            if(count > remaining) // never take more balls than remain
                count = remaining;
            else if(count == 0) // every value gets at least one ball
                count = 1;
            for(int m = 0; m < count; ++m)
                list.add(dist.getKey());
            remaining -= count;
            if(remaining <= 0) break;
        }
        for(; remaining > 0; --remaining) // fill any leftover balls with the most likely value
            list.add(sortedDist.get(0).getKey());
        assert list.size() == ballCount;
        return new Urn<>(list);
    }

    @Override
    public void forEach(Consumer<T> consumer) {
        for(Entry<T> entry : d_ballWeights)
            consumer.accept(entry.val);
    }

    @Override
    public Stream<T> stream() {
        return Stream.of(d_ballWeights).map(e -> e.val);
    }

    @Override
    public boolean isEmpty() {
        return d_ballWeights.length == 0;
    }

    @Override
    public void getUnique(final Collection<? super T> unique) {
        for(Entry<T> entry : d_ballWeights)
            unique.add(entry.val);
    }

    @Override
    public Map<T,Double> getWeights() {
        final Map<T,Double> map = new LinkedIdentityHashMap<T,Double>();
        for(int m = 0; m < d_ballWeights.length; ++m) {
            Entry<T> entry = d_ballWeights[m];
            // The last entry's share runs up to 1, so any rounding left in the cumulative sums
            // lands on it. Example: starts 0, 0.5, 0.8 give 0.5, 0.3, 0.2.
            double nextF = (m < d_ballWeights.length - 1 ? d_ballWeights[m+1].f : 1D);
            double weight = nextF - entry.f;
            map.put(entry.val, weight);
        }
        return map;
    }

    /** Return a random ball in O(log(n)) time, where n is the number of unique ball values in this urn. */
    @Override
    public T getValue(Random rand) {
        double v = rand.nextDouble();
        // An exact hit on an entry's f picks that entry.
        int ix = Arrays.binarySearch(d_ballWeights, v);
        if(ix < 0) {
            // A miss returns -(insertion point)-1, and -ix-2 is the last entry whose f is below v.
            // Example: starts 0, 0.5, 0.8 and v=0.6 give -3, then 1, the second value.
            ix = -ix - 2;
            if(ix < 0) ix = 0;
        }
        return d_ballWeights[ix].val;
    }

    @Override
    public IUrnSampler<T> getSampler(Random r) {
        return new Sampler<>(getWeights(), r);
    }

    @Override
    public String format2(Function<T,String> valFormatter) {
        if(d_ballWeights.length == 0) return Intl.intl("<none>");
        final StringBuilder result = new StringBuilder();
        boolean moreThan1 = (d_ballWeights.length > 1);
        if(moreThan1) result.append('[');
        Entry<T> first = d_ballWeights[0];
        result.append(valFormatter.apply(first.val));
        if(moreThan1) {
            result.append('=');
            // Shows only the first value's share, from the gap to the second start, as a
            // percentage with one decimal.
            result.append(Global.format((d_ballWeights[1].f - first.f) * 100D, NonSI.PERCENT, 1));
            result.append(", ...");
        }
        if(moreThan1) result.append(']');
        return result.toString();
    }

    @Override
    public String toString() {
        return getWeights().toString();
    }

    /** Deterministic sampler that returns balls in proportions that follow their weights. */
    public static class Sampler<T> implements IUrnSampler<T> {

        /**
         * Values sorted by descending weight, so index 0 is the most likely.
         */
        private final Object[] d_balls;
        /**
         * Each weight divided by the smallest, so the least likely value scores 1.
         */
        private final double[] d_desiredCounts;
        /**
         * How many of each ball have been emitted in the current pass at that index.
         */
        private final int[] d_counts;
        private int d_samplingIndex;
        private T d_currBall;
        private final double[] d_roundingErrors; // running total of the rounding error per index
        /**
         * ratios[i] is how many of ball i are wanted per one of ball i+1; weights 0.75 and 0.25
         * give 3. This array and the error array have one slot fewer than the balls, since the
         * last ball is wanted once per full cycle.
         */
        private final double[] d_ratios;

        public Sampler(Map<T,Double> weights, Random r) {
            // Sort by weight, descending
            final List<Map.Entry<T,Double>> sortedWeights = new ArrayList<Map.Entry<T,Double>>(weights.entrySet());
            Collections.sort(sortedWeights, new Comparator<Map.Entry<T,Double>>() {
                @Override
                public int compare(Map.Entry<T,Double> o1, Map.Entry<T,Double> o2) {
                    return o2.getValue().compareTo(o1.getValue());
                }});
            double minWeight = (!sortedWeights.isEmpty() ? sortedWeights.get(sortedWeights.size() - 1).getValue() : Double.POSITIVE_INFINITY);
            d_balls = new Object[sortedWeights.size()];
            d_desiredCounts = new double[sortedWeights.size()];
            d_roundingErrors = new double[sortedWeights.size()-1];
            d_ratios = new double[sortedWeights.size()-1];
            for(int m = 0; m < sortedWeights.size(); ++m) {
                Map.Entry<T,Double> entry = sortedWeights.get(m);
                d_balls[m] = entry.getKey();
                d_desiredCounts[m] = entry.getValue() / minWeight;
                if(m > 0)
                    d_ratios[m-1] = d_desiredCounts[m-1] / d_desiredCounts[m];
            }
            d_counts = new int[sortedWeights.size()];
            Arrays.fill(d_counts, 0);
            // This returns the previous sample, still null, which is dropped.
            sampleNext(); // Sets the first current sample
        }

        @Override
        public T getCurrentSample() {
            return d_currBall;
        }

        /** @return the sample that was current before this call. */
        @Override
        public T sampleNext() {
            T curr = d_currBall;
            for(;;) {
                int currCount = d_counts[d_samplingIndex];
                // Example: weights 0.75 and 0.25 make the sequence a, a, a, b, repeating.
                int desiredCount = (d_samplingIndex < d_ratios.length ? (int)Math.round(d_ratios[d_samplingIndex]) : 1);
                // Example: a ratio of 2.5 rounds to 3 and adds -0.5; on the next pass the total is
                // -1.0, so the count due drops to 2, and the later subtraction brings the error
                // back to 0, so passes alternate 3 and 2 for an average of 2.5.
                if(currCount == 0 && d_samplingIndex < d_roundingErrors.length) // Add the rounding error once per pass at this index
                    d_roundingErrors[d_samplingIndex] += d_ratios[d_samplingIndex] - desiredCount;
                int roundingError = 0;
                // Truncates toward zero, floor when theUtil.gt0 judges it positive and ceil
                // otherwise, so only whole units of accumulated error change the count due.
                if(d_samplingIndex < d_roundingErrors.length)
                    roundingError = (theUtil.gt0(d_roundingErrors[d_samplingIndex], 0D) ? (int)Math.floor(d_roundingErrors[d_samplingIndex]) : (int)Math.ceil(d_roundingErrors[d_samplingIndex]));
                desiredCount += roundingError;
                if(currCount < desiredCount) {
                    d_currBall = (T)d_balls[d_samplingIndex];
                    ++d_counts[d_samplingIndex];
                    // Resetting the counts of all more likely balls runs their sub-pass again
                    // before the next copy of this ball, which interleaves them instead of
                    // bunching copies together.
                    if(currCount + 1 < desiredCount) { // More of this ball are due: restart from the first index
                        for(int i = 0; i < d_samplingIndex; ++i)
                            d_counts[i] = 0;
                        d_samplingIndex = 0;
                    }
                    return curr;
                }
                // Once this index's quota is met, the whole units of error spent this pass are
                // removed, so only the fraction carries into later passes.
                if(currCount == desiredCount && d_samplingIndex < d_roundingErrors.length) {
                    d_roundingErrors[d_samplingIndex] -= roundingError;
                }
                if(d_samplingIndex < d_balls.length - 1) {
                    ++d_samplingIndex;
                    continue;
                }
                // Every ball has met its quota, so a new full cycle starts from the most likely
                // ball.
                Arrays.fill(d_counts, 0);
                d_samplingIndex = 0;
            }
        }

    }

}
