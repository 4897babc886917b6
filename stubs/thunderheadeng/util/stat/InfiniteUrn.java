// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

/** An urn that never runs out: each draw has chances proportional to the weights. */
public class InfiniteUrn<T> extends AUrn<T> {
	static final long serialVersionUID = 1L;

	/** Each item with weight 1. */
	@SafeVarargs
	public InfiniteUrn(T... items) {
		super(ofItems(Arrays.asList(items)));
	}

	public InfiniteUrn(Collection<? extends T> items) {
		super(ofItems(items));
	}

	public InfiniteUrn(Map<? extends T, ? extends Number> weights) {
		super(copy(weights));
	}

	/**
	 * This urn when every weight is positive. Otherwise a new urn without the items of weight
	 * zero or less, or, when no weight is positive, with every item at weight 1.
	 */
	public InfiniteUrn<T> fixZeroWeights() {
		boolean anyPositive = false;
		boolean anyNonPositive = false;
		for (double w : d_weights.values()) {
			if (w > 0) anyPositive = true;
			else anyNonPositive = true;
		}
		if (!anyNonPositive) return this;
		Map<T, Double> fixed = new java.util.LinkedHashMap<>();
		for (Map.Entry<T, Double> e : d_weights.entrySet()) {
			if (!anyPositive) fixed.put(e.getKey(), 1.0);
			else if (e.getValue() > 0) fixed.put(e.getKey(), e.getValue());
		}
		return new InfiniteUrn<>(fixed);
	}

	@Override
	public IUrnSampler<T> getSampler(Random rnd) {
		return new Sampler<>(this, rnd);
	}

	/**
	 * An item with its weight: the form in which older model files hold the entries of an urn
	 * (their reader maps the older class name onto this one).
	 */
	static final class Entry<T> implements java.io.Serializable {
		static final long serialVersionUID = 1L;

		final T item;
		final double weight;

		Entry(T item, double weight) {
			this.item = item;
			this.weight = weight;
		}
	}

	/** Draws with replacement. */
	static final class Sampler<T> implements IUrnSampler<T> {
		private final AUrn<T> d_urn;
		private final Random d_rnd;
		private T d_current;

		Sampler(AUrn<T> urn, Random rnd) {
			d_urn = urn;
			d_rnd = rnd;
		}

		@Override
		public T sampleNext() {
			d_current = d_urn.draw(d_rnd);
			return d_current;
		}

		@Override
		public T getCurrentSample() {
			return d_current != null ? d_current : sampleNext();
		}
	}
}
