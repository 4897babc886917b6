// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** A valid range of int values: a lower and an upper bound, each inclusive or not. Immutable. */
public class IntVR implements Serializable, Predicate<Integer> {
	static final long serialVersionUID = 1L;

	private final int d_min;
	private final int d_max;
	private final boolean d_minIncl;
	private final boolean d_maxIncl;

	public IntVR(int min, int max, boolean minInclusive, boolean maxInclusive) {
		d_min = min;
		d_max = max;
		d_minIncl = minInclusive;
		d_maxIncl = maxInclusive;
	}

	/** Values above min (or equal when inclusive). */
	public static IntVR above(int min, boolean inclusive) {
		return new IntVR(min, Integer.MAX_VALUE, inclusive, true);
	}

	/** Values greater than or equal to min. */
	public static IntVR ge(int min) {
		return above(min, true);
	}

	public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive) {
		return new IntVR(min, max, minInclusive, maxInclusive);
	}

	/** The smallest valid value. */
	public int getMin() {
		return d_minIncl ? d_min : d_min + 1;
	}

	/** The largest valid value. */
	public int getMax() {
		return d_maxIncl ? d_max : d_max - 1;
	}

	public boolean isValid(int val) {
		return val >= getMin() && val <= getMax();
	}

	/** Whether the value lies in the range (false for null). */
	@Override
	public boolean test(Integer val) {
		return val != null && isValid(val);
	}

	public int clamp(int val) {
		return Math.max(getMin(), Math.min(getMax(), val));
	}

	@Override
	public String toString() {
		return "[" + getMin() + ", " + getMax() + "]";
	}
}
