package melvotra.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import melvotra.Intl;
import melvotra.util.LinkedIdentityHashMap;

/** A finite urn: a list of balls, each equally likely to be drawn. */
public class Urn<T> implements IUrn<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<T> d_balls;

	@SafeVarargs
	public Urn(T... balls) {
		this(Arrays.asList(balls));
	}

	public Urn(Collection<? extends T> balls) {
		d_balls = Collections.unmodifiableList(new ArrayList<>(balls));
	}

	@Override
	public boolean isConstant() {
		return getWeights().size() == 1;
	}

	@Override
	public T getValue(Random r) {
		return d_balls.get(r.nextInt(d_balls.size()));
	}

	@Override
	public void forEach(Consumer<T> consumer) {
		stream().forEach(consumer);
	}

	@Override
	public Stream<T> stream() {
		return getWeights().keySet().stream();
	}

	@Override
	public boolean isEmpty() {
		return d_balls.isEmpty();
	}

	@Override
	public void getUnique(Collection<? super T> unique) {
		unique.addAll(getWeights().keySet());
	}

	@Override
	public Map<T, Double> getWeights() {
		Map<T, Double> weights = new LinkedIdentityHashMap<>();
		for (T ball : d_balls)
			weights.merge(ball, 1D / d_balls.size(), Double::sum);
		return weights;
	}

	/** Draws the balls in turn, so each value comes up in proportion to its count. */
	@Override
	public IUrnSampler<T> getSampler(Random r) {
		return new IUrnSampler<T>() {
			private int d_ix = 0;

			@Override
			public T getCurrentSample() {
				return d_balls.get(d_ix % d_balls.size());
			}

			@Override
			public T sampleNext() {
				T curr = getCurrentSample();
				d_ix++;
				return curr;
			}
		};
	}

	@Override
	public String format2(Function<T, String> valFormatter) {
		if (d_balls.isEmpty()) return Intl.intl("<none>");
		if (isConstant()) return valFormatter.apply(d_balls.get(0));
		return stream().map(valFormatter).collect(Collectors.joining(", ", "[", "]"));
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof Urn<?> urn && urn.d_balls.equals(d_balls));
	}

	@Override
	public int hashCode() {
		return 0x7A3B ^ d_balls.hashCode();
	}

	@Override
	public String toString() {
		return d_balls.toString();
	}
}
