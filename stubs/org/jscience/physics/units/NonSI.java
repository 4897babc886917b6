// Replacement for the JScience 3 units API (org.jscience.physics.units), written from this project's calls.
package org.jscience.physics.units;

/** Units outside the SI that the project uses. */
public final class NonSI
{
	private NonSI()
	{
	}

	public static final Unit<?> FOOT = Unit.scaled(SI.METER, 0.3048, "ft");
	public static final Unit<?> INCH = Unit.scaled(SI.METER, 0.0254, "in");
	public static final Unit<?> MINUTE = Unit.scaled(SI.SECOND, 60, "min");
	public static final Unit<?> DEGREE_ANGLE = Unit.scaled(SI.RADIAN, Math.PI / 180, "°");
	public static final Unit<?> PERCENT = Unit.scaled(Unit.ONE, 0.01, "%");
}
