// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** A valid range of double values: a lower and an upper bound, each inclusive or not. Immutable. */
public class DoubleVR implements Serializable, Predicate<Double> {
	static final long serialVersionUID = 1L;

	private static final DoubleVR UNBOUNDED = new DoubleVR(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);

	private final double d_min;
	private final double d_max;
	private final boolean d_minIncl;
	private final boolean d_maxIncl;

	public DoubleVR(double min, double max, boolean minInclusive, boolean maxInclusive) {
		d_min = min;
		d_max = max;
		d_minIncl = minInclusive;
		d_maxIncl = maxInclusive;
	}

	public static DoubleVR unbounded() {
		return UNBOUNDED;
	}

	/** Values above min (or equal when inclusive). */
	public static DoubleVR above(double min, boolean inclusive) {
		return new DoubleVR(min, Double.POSITIVE_INFINITY, inclusive, true);
	}

	/** Values greater than or equal to min. */
	public static DoubleVR ge(double min) {
		return above(min, true);
	}

	public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive) {
		return new DoubleVR(min, max, minInclusive, maxInclusive);
	}

	/** Values from min to max, both included. */
	public static DoubleVR between(double min, double max) {
		return between(min, max, true, true);
	}

	public double getMin() {
		return d_min;
	}

	public double getMax() {
		return d_max;
	}

	public boolean isMinInclusive() {
		return d_minIncl;
	}

	public boolean isMaxInclusive() {
		return d_maxIncl;
	}

	/** True when val lies in the range. */
	public boolean isValid(double val) {
		if (Double.isNaN(val)) return false;
		boolean okMin = d_minIncl ? val >= d_min : val > d_min;
		boolean okMax = d_maxIncl ? val <= d_max : val < d_max;
		return okMin && okMax;
	}

	/** Whether the value lies in the range (false for null). */
	@Override
	public boolean test(Double val) {
		return val != null && isValid(val);
	}

	/** The nearest value to val that lies in the range (an open bound gives the bound itself). */
	public double clamp(double val) {
		return Math.max(d_min, Math.min(d_max, val));
	}

	@Override
	public String toString() {
		return (d_minIncl ? "[" : "(") + d_min + ", " + d_max + (d_maxIncl ? "]" : ")");
	}
}
