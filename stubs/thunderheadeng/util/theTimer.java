// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** A stopwatch: seconds since it was made or last reset. */
public class theTimer {
	private long d_start = System.nanoTime();

	public void reset() {
		d_start = System.nanoTime();
	}

	/** Seconds elapsed since the start. */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
