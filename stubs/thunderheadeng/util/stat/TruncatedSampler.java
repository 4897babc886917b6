// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.Random;
import java.util.function.DoubleSupplier;

/** Draws from a distribution kept within [min, max]: redraws values outside, then clamps. */
final class TruncatedSampler {
	private static final int MAX_TRIES = 1000;

	private TruncatedSampler() {
	}

	static double sample(DoubleSupplier draw, double min, double max) {
		double lo = Math.min(min, max);
		double hi = Math.max(min, max);
		double v = draw.getAsDouble();
		for (int i = 0; i < MAX_TRIES && (v < lo || v > hi || Double.isNaN(v)); i++) v = draw.getAsDouble();
		if (Double.isNaN(v)) return lo;
		return Math.max(lo, Math.min(hi, v));
	}

	static double uniform(Random rnd, double min, double max) {
		return min + (max - min) * rnd.nextDouble();
	}
}
