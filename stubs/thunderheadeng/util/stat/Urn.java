// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An urn of items with weights. When the weights are whole numbers they count balls, and its
 * sampler draws them without replacement, filling the urn again when it runs empty; otherwise the
 * sampler draws with chances proportional to the weights.
 */
public class Urn<T> extends AUrn<T> {
	static final long serialVersionUID = 1L;

	/** An empty urn. */
	public Urn() {
		super(new LinkedHashMap<>());
	}

	/** One ball of each item. */
	@SafeVarargs
	public Urn(T... items) {
		super(ofItems(Arrays.asList(items)));
	}

	/** One ball of each item. */
	public Urn(Collection<? extends T> items) {
		super(ofItems(items));
	}

	/** The items with the given weights. */
	public Urn(Map<? extends T, ? extends Number> weights) {
		super(copy(weights));
	}

	/** Every ball: each item repeated as many times as its weight (rounded). */
	public List<T> getValues() {
		List<T> res = new ArrayList<>();
		for (Map.Entry<T, Double> e : d_weights.entrySet()) {
			long n = Math.round(Math.max(0.0, e.getValue()));
			for (long i = 0; i < n; i++) res.add(e.getKey());
		}
		return res;
	}

	private boolean isCounted() {
		for (double w : d_weights.values()) {
			if (w < 0 || w != Math.rint(w) || w > Integer.MAX_VALUE) return false;
		}
		return totalWeight() > 0;
	}

	@Override
	public IUrnSampler<T> getSampler(Random rnd) {
		if (!isCounted()) return new InfiniteUrn.Sampler<>(this, rnd);
		return new IUrnSampler<T>() {
			private final List<T> d_balls = new ArrayList<>();
			private T d_current;

			@Override
			public T sampleNext() {
				if (d_balls.isEmpty()) {
					for (Map.Entry<T, Double> e : d_weights.entrySet()) {
						for (int i = 0; i < e.getValue(); i++) d_balls.add(e.getKey());
					}
					Collections.shuffle(d_balls, rnd);
				}
				d_current = d_balls.remove(d_balls.size() - 1);
				return d_current;
			}

			@Override
			public T getCurrentSample() {
				return d_current != null ? d_current : sampleNext();
			}
		};
	}
}
