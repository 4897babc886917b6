// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** An immutable value with a unit. Values of compatible units compare and add by converting. */
public class UnitDouble implements Serializable, Comparable<UnitDouble>
{
	private static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(final double value, final Unit unit)
	{
		d_value = value;
		d_unit = unit;
	}

	/** value given in unit 'from', expressed in unit 'to'. */
	public static double convert(final double value, final Unit from, final Unit to)
	{
		if (from == to || from.equals(to))
			return value;
		return from.getConverterTo(to).convert(value);
	}

	/** The value given in unit 'from' as a UnitDouble in unit 'to'. */
	public static UnitDouble from(final double value, final Unit from, final Unit to)
	{
		return new UnitDouble(convert(value, from, to), to);
	}

	public static boolean areCompatible(final Unit a, final Unit b)
	{
		return a.isCompatible(b);
	}

	/** The largest value in unit. */
	public static UnitDouble maxValue(final Unit unit)
	{
		return new UnitDouble(Double.MAX_VALUE, unit);
	}

	/** The most negative value in unit. */
	public static UnitDouble maxNegValue(final Unit unit)
	{
		return new UnitDouble(-Double.MAX_VALUE, unit);
	}

	public static UnitDouble min(final UnitDouble a, final UnitDouble b)
	{
		return a.compareTo(b) <= 0 ? a : b;
	}

	public static UnitDouble max(final UnitDouble a, final UnitDouble b)
	{
		return a.compareTo(b) >= 0 ? a : b;
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	/** The value in its own unit. */
	public double getValueNoUnit()
	{
		return d_value;
	}

	/** The value in its own unit. */
	public double getRawValue()
	{
		return d_value;
	}

	/** The value in unit. */
	public double getValue(final Unit unit)
	{
		return convert(d_value, d_unit, unit);
	}

	/** The value in unit. */
	public double get(final Unit unit)
	{
		return getValue(unit);
	}

	/** This value expressed in unit. */
	public UnitDouble convert(final Unit unit)
	{
		if (unit.equals(d_unit))
			return this;
		return new UnitDouble(getValue(unit), unit);
	}

	public UnitDouble add(final UnitDouble other)
	{
		return new UnitDouble(d_value + other.getValue(d_unit), d_unit);
	}

	public UnitDouble sub(final UnitDouble other)
	{
		return new UnitDouble(d_value - other.getValue(d_unit), d_unit);
	}

	public UnitDouble scale(final double factor)
	{
		return new UnitDouble(d_value * factor, d_unit);
	}

	public UnitDouble negate()
	{
		return new UnitDouble(-d_value, d_unit);
	}

	public UnitDouble abs()
	{
		return d_value < 0 || (d_value == 0 && 1 / d_value < 0) ? negate() : this;
	}

	public boolean isInfinite()
	{
		return Double.isInfinite(d_value);
	}

	/**
	 * The quotient, in the quotient of the units; a value of a compatible unit is first converted to
	 * this unit, so that the ratio of like quantities is a plain number.
	 */
	public UnitDouble divide(final UnitDouble other)
	{
		if (d_unit.isCompatible(other.d_unit))
			return new UnitDouble(d_value / other.getValue(d_unit), Unit.ONE);
		return new UnitDouble(d_value / other.d_value, d_unit.divide(other.d_unit));
	}

	/** The product, in the product of the units (a compatible unit is first converted to this unit). */
	public UnitDouble multiply(final UnitDouble other)
	{
		if (d_unit.isCompatible(other.d_unit) && !d_unit.equals(Unit.ONE))
			return new UnitDouble(d_value * other.getValue(d_unit), d_unit.multiply(d_unit));
		return new UnitDouble(d_value * other.d_value, d_unit.multiply(other.d_unit));
	}

	/** True when this and other differ by no more than eps (in this unit). */
	public boolean epsilonEquals(final UnitDouble other, final double eps)
	{
		return Math.abs(d_value - other.getValue(d_unit)) <= eps;
	}

	/** True when this and other differ by no more than eps (in this unit). */
	public boolean eq(final UnitDouble other, final double eps)
	{
		return epsilonEquals(other, eps);
	}

	/** The distance between this and other (never negative), in this unit. */
	public UnitDouble diff(final UnitDouble other)
	{
		return new UnitDouble(Math.abs(d_value - other.getValue(d_unit)), d_unit);
	}

	/** Compares with a tolerance: 0 when this and other differ by no more than eps (in this unit). */
	public int compareTo(final UnitDouble other, final double eps)
	{
		final double o = other.getValue(d_unit);
		if (Math.abs(d_value - o) <= eps)
			return 0;
		return d_value < o ? -1 : 1;
	}

	/** True when this is greater than other, or within eps of it (in this unit). */
	public boolean ge(final UnitDouble other, final double eps)
	{
		return d_value >= other.getValue(d_unit) - eps;
	}

	/** True when this exceeds other by more than eps (in this unit). */
	public boolean gt(final UnitDouble other, final double eps)
	{
		return d_value - other.getValue(d_unit) > eps;
	}

	@Override
	public int compareTo(final UnitDouble other)
	{
		return Double.compare(d_value, other.getValue(d_unit));
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof UnitDouble))
			return false;
		final UnitDouble that = (UnitDouble) obj;
		return Double.compare(d_value, that.d_value) == 0 && d_unit.equals(that.d_unit);
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(d_value) * 31 + d_unit.hashCode();
	}

	@Override
	public String toString()
	{
		final String u = d_unit.toString();
		final String v = d_value == Math.rint(d_value) && Math.abs(d_value) < 1e15 ? Long.toString((long) d_value) : Double.toString(d_value);
		return u.isEmpty() ? v : v + " " + u;
	}
}
