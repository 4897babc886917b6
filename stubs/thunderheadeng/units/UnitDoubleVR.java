// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;

/** A valid range of UnitDouble values: an optional lower and upper bound, each inclusive or not. Immutable. */
public class UnitDoubleVR implements Serializable, Predicate<UnitDouble>
{
	private static final long serialVersionUID = 1L;

	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, null, true, true);

	private final UnitDouble d_min;
	private final UnitDouble d_max;
	private final boolean d_minIncl;
	private final boolean d_maxIncl;

	public UnitDoubleVR(final UnitDouble min, final UnitDouble max, final boolean minInclusive, final boolean maxInclusive)
	{
		d_min = min;
		d_max = max;
		d_minIncl = minInclusive;
		d_maxIncl = maxInclusive;
	}

	public static UnitDoubleVR unbounded()
	{
		return UNBOUNDED;
	}

	public static UnitDoubleVR above(final UnitDouble min, final boolean inclusive)
	{
		return new UnitDoubleVR(min, null, inclusive, true);
	}

	public static UnitDoubleVR above(final double min, final Unit unit, final boolean inclusive)
	{
		return above(new UnitDouble(min, unit), inclusive);
	}

	/** Values greater than min. */
	public static UnitDoubleVR gt(final double min, final Unit unit)
	{
		return above(min, unit, false);
	}

	public static UnitDoubleVR between(final UnitDouble min, final UnitDouble max, final boolean minInclusive, final boolean maxInclusive)
	{
		return new UnitDoubleVR(min, max, minInclusive, maxInclusive);
	}

	public static UnitDoubleVR between(final double min, final double max, final Unit unit, final boolean minInclusive, final boolean maxInclusive)
	{
		return between(new UnitDouble(min, unit), new UnitDouble(max, unit), minInclusive, maxInclusive);
	}

	/** The range of plain numbers range, taken in unit; infinite bounds become no bound. */
	public static UnitDoubleVR from(final DoubleVR range, final Unit unit)
	{
		final UnitDouble min = Double.isInfinite(range.getMin()) ? null : new UnitDouble(range.getMin(), unit);
		final UnitDouble max = Double.isInfinite(range.getMax()) ? null : new UnitDouble(range.getMax(), unit);
		return new UnitDoubleVR(min, max, range.isMinInclusive(), range.isMaxInclusive());
	}

	public UnitDouble getMin()
	{
		return d_min;
	}

	public UnitDouble getMax()
	{
		return d_max;
	}

	public boolean isMinInclusive()
	{
		return d_minIncl;
	}

	public boolean isMaxInclusive()
	{
		return d_maxIncl;
	}

	/** True when val lies in the range. */
	public boolean isValid(final UnitDouble val)
	{
		if (val == null)
			return false;
		if (d_min != null)
		{
			final int c = val.compareTo(d_min);
			if (c < 0 || (c == 0 && !d_minIncl))
				return false;
		}
		if (d_max != null)
		{
			final int c = val.compareTo(d_max);
			if (c > 0 || (c == 0 && !d_maxIncl))
				return false;
		}
		return true;
	}

	@Override
	public boolean test(final UnitDouble val)
	{
		return isValid(val);
	}

	/** True when val lies in the range. */
	public boolean checkValue(final UnitDouble val)
	{
		return isValid(val);
	}

	/** val, or the nearest bound when val lies outside the range (in val's unit). */
	public UnitDouble clampValue(final UnitDouble val)
	{
		if (d_min != null && val.compareTo(d_min) < 0)
			return d_min.convert(val.getUnit());
		if (d_max != null && val.compareTo(d_max) > 0)
			return d_max.convert(val.getUnit());
		return val;
	}

	/** A sentence telling the valid values, e.g. "The value must be greater than 0 s." */
	public String describeRange()
	{
		if (d_min == null && d_max == null)
			return "Any value is valid.";
		if (d_max == null)
			return "The value must be " + (d_minIncl ? "at least " : "greater than ") + d_min + ".";
		if (d_min == null)
			return "The value must be " + (d_maxIncl ? "at most " : "less than ") + d_max + ".";
		return "The value must be between " + d_min + (d_minIncl ? " (included)" : " (excluded)") + " and " + d_max + (d_maxIncl ? " (included)." : " (excluded).");
	}

	@Override
	public String toString()
	{
		return (d_min == null ? "(-inf" : (d_minIncl ? "[" : "(") + d_min) + ", " + (d_max == null ? "inf)" : d_max + (d_maxIncl ? "]" : ")"));
	}
}
