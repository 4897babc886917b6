// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.Random;

/** Sampling formulas of common distributions. */
public final class ProbabilityDistributions {
	private ProbabilityDistributions() {
	}

	/**
	 * The wait until the next event of a Poisson process with the given rate (events per unit
	 * time): an exponential draw, from a uniform random number in [0, 1).
	 */
	public static double nextPoissonInterarrivalDelay(double rate, double uniform) {
		return -Math.log(1.0 - uniform) / rate;
	}

	/** A draw of the standard normal distribution. */
	static double nextStdNormal(Random rnd) {
		return rnd.nextGaussian();
	}
}
