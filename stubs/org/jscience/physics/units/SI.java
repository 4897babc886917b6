// Replacement for the JScience 3 units API (org.jscience.physics.units), written from this project's calls.
package org.jscience.physics.units;

/** The SI units the project uses, and the SI prefixes. */
public final class SI
{
	private SI()
	{
	}

	public static final Unit<?> METER = Unit.base("m");
	public static final Unit<?> SECOND = Unit.base("s");
	public static final Unit<?> RADIAN = Unit.base("rad");

	static
	{
		CENTI(METER);
		MILLI(METER);
		MILLI(SECOND);
	}

	/** unit / 100, written with the prefix "c". */
	public static <Q> Unit<Q> CENTI(final Unit<Q> unit)
	{
		return Unit.scaled(unit, 1e-2, "c" + unit);
	}

	/** unit / 1000, written with the prefix "m". */
	public static <Q> Unit<Q> MILLI(final Unit<Q> unit)
	{
		return Unit.scaled(unit, 1e-3, "m" + unit);
	}
}
