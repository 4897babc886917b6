// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;

/** The weights of an urn and weighted drawing (with replacement). */
abstract class AUrn<T> implements IUrn<T> {
	static final long serialVersionUID = 1L;

	/** Item to weight, in order; keys compared by identity when built from an identity map. */
	final Map<T, Double> d_weights;

	AUrn(Map<T, Double> weights) {
		d_weights = weights;
	}

	/** A copy of the map that keeps its key comparison (identity or equals). */
	static <T> Map<T, Double> copy(Map<? extends T, ? extends Number> src) {
		Map<T, Double> m = src instanceof LinkedIdentityHashMap || src instanceof java.util.IdentityHashMap ? new LinkedIdentityHashMap<>()
				: new LinkedHashMap<>();
		for (Map.Entry<? extends T, ? extends Number> e : src.entrySet()) {
			m.merge(e.getKey(), e.getValue() == null ? 0.0 : e.getValue().doubleValue(), Double::sum);
		}
		return m;
	}

	/** Equal weights of 1 for each item (repeats add up). */
	static <T> Map<T, Double> ofItems(Collection<? extends T> items) {
		Map<T, Double> m = new LinkedHashMap<>();
		for (T t : items) m.merge(t, 1.0, Double::sum);
		return m;
	}

	/** A copy of the weights, which the caller may change (the urn keeps its own). */
	@Override
	public Map<T, Double> getWeights() {
		return copy(d_weights);
	}

	@Override
	public void getUnique(Collection<? super T> out) {
		out.addAll(d_weights.keySet());
	}

	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableSet(d_weights.keySet()).iterator();
	}

	@Override
	public Stream<T> stream() {
		return d_weights.keySet().stream();
	}

	@Override
	public boolean isConstant() {
		return d_weights.size() == 1;
	}

	@Override
	public String format2(Function<? super T, String> fmt) {
		StringBuilder sb = new StringBuilder();
		double total = totalWeight();
		for (Map.Entry<T, Double> e : d_weights.entrySet()) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(fmt.apply(e.getKey()));
			if (d_weights.size() > 1 && total > 0) {
				sb.append(" (").append(thunderheadeng.util.Global.format(100.0 * Math.max(0.0, e.getValue()) / total, 0)).append("%)");
			}
		}
		return sb.toString();
	}

	double totalWeight() {
		double s = 0;
		for (double w : d_weights.values()) s += Math.max(0.0, w);
		return s;
	}

	/** An item drawn with chances proportional to the weights; null for an empty urn. */
	T draw(Random rnd) {
		double total = totalWeight();
		T last = null;
		if (total <= 0) {
			// No positive weight: every item equally likely
			List<T> items = new ArrayList<>(d_weights.keySet());
			return items.isEmpty() ? null : items.get(rnd.nextInt(items.size()));
		}
		double r = rnd.nextDouble() * total;
		for (Map.Entry<T, Double> e : d_weights.entrySet()) {
			double w = Math.max(0.0, e.getValue());
			if (w <= 0) continue;
			last = e.getKey();
			if (r < w) return last;
			r -= w;
		}
		return last;
	}

	@Override
	public T getValue(Random rnd) {
		return draw(rnd);
	}

	@Override
	public String format(UnaryOperator<Unit> unitCb) {
		return format2(k -> k instanceof UnitDouble ? CurveFormat.format((UnitDouble) k, unitCb) : String.valueOf(k));
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj != null && obj.getClass() == getClass() && Objects.equals(d_weights, ((AUrn<?>) obj).d_weights));
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ d_weights.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + d_weights;
	}
}
