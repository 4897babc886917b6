// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import thunderheadeng.units.UnitDouble;

/** Building urns and reading summaries from them. */
public final class UrnUtil {
	private UrnUtil() {
	}

	/** The smallest, largest and weighted average value of an urn of quantities. */
	public static class UrnStats<T extends UnitDouble> {
		public final T min;
		public final T max;
		public final T avg;

		public UrnStats(T min, T max, T avg) {
			this.min = min;
			this.max = max;
			this.avg = avg;
		}
	}

	/** An urn of the items with the given weights (an identity map keeps identity keys). */
	public static <T> Urn<T> newUrn(Map<? extends T, ? extends Number> weights) {
		return new Urn<>(weights);
	}

	/** The item with the largest weight (the first of equals); null for an empty urn. */
	public static <T> T getDominant(IUrn<T> urn) {
		T best = null;
		double bestW = Double.NEGATIVE_INFINITY;
		for (Map.Entry<T, Double> e : urn.getWeights().entrySet()) {
			if (e.getValue() > bestW) {
				best = e.getKey();
				bestW = e.getValue();
			}
		}
		return best;
	}

	/** The same weights drawn with replacement. */
	public static <T> IUrn<T> makeInfinite(IUrn<T> urn) {
		return urn instanceof InfiniteUrn ? urn : new InfiniteUrn<>(urn.getWeights());
	}

	/**
	 * An urn of count balls shared out by the weights (largest remainders get the odd balls),
	 * drawn without replacement.
	 */
	public static <T> Urn<T> makeFinite(IUrn<T> urn, int count) {
		Map<T, Double> w = urn.getWeights();
		double total = 0;
		for (double v : w.values()) total += Math.max(0.0, v);
		Map<T, Double> balls = new LinkedHashMap<>();
		if (total <= 0 || count <= 0) {
			for (T t : w.keySet()) balls.put(t, 0.0);
			return new Urn<>(balls);
		}
		Map<T, Double> rem = new LinkedHashMap<>();
		int given = 0;
		for (Map.Entry<T, Double> e : w.entrySet()) {
			double exact = Math.max(0.0, e.getValue()) / total * count;
			int n = (int) Math.floor(exact);
			balls.put(e.getKey(), (double) n);
			rem.put(e.getKey(), exact - n);
			given += n;
		}
		while (given < count) {
			T best = null;
			double bestR = -1;
			for (Map.Entry<T, Double> e : rem.entrySet()) {
				if (e.getValue() > bestR) {
					best = e.getKey();
					bestR = e.getValue();
				}
			}
			balls.merge(best, 1.0, Double::sum);
			rem.put(best, -1.0);
			given++;
		}
		return new Urn<>(balls);
	}

	/** The stats of the urn, or those the supplier gives when the urn is empty. */
	@SuppressWarnings("unchecked")
	public static <T extends UnitDouble> UrnStats<T> getUrnStats(IUrn<T> urn, Supplier<UrnStats<T>> ifEmpty) {
		Map<T, Double> w = urn.getWeights();
		if (w.isEmpty()) return ifEmpty.get();
		T min = null;
		T max = null;
		UnitDouble sum = null;
		double total = 0;
		for (Map.Entry<T, Double> e : w.entrySet()) {
			T v = e.getKey();
			if (min == null || v.compareTo(min) < 0) min = v;
			if (max == null || v.compareTo(max) > 0) max = v;
			double wt = Math.max(0.0, e.getValue());
			UnitDouble part = v.scale(wt);
			sum = sum == null ? part : sum.add(part);
			total += wt;
		}
		UnitDouble avg;
		if (total > 0) {
			avg = sum.scale(1.0 / total);
		} else {
			// No positive weight: the plain mean
			UnitDouble s = null;
			for (T v : w.keySet()) s = s == null ? v : s.add(v);
			avg = s.scale(1.0 / w.size());
		}
		return new UrnStats<>(min, max, (T) avg);
	}
}
