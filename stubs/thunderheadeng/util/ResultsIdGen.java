// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.Random;

/** Makes the ids that tie model objects to their results; a seeded generator repeats its ids. */
public class ResultsIdGen {
	/** The shared generator, seeded from the clock. */
	public static final ResultsIdGen INSTANCE = new ResultsIdGen(System.nanoTime());

	private final Random d_random;

	public ResultsIdGen(long seed) {
		d_random = new Random(seed);
	}

	/** A new non-negative id. */
	public synchronized long nextId() {
		return d_random.nextLong() & Long.MAX_VALUE;
	}
}
