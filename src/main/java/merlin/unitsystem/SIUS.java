/*
 * Defines the single SI unit system. Its constructor registers the same 17 dimension ids as
 * EnglishUS, using metres, centimetres, seconds and degrees. These units feed the static reverse
 * map in UnitSystem, and the static helpers read from the one eagerly built instance.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Singleton SI unit system. To get the unit for a certain dimension, use
 * SIUS.getInstance().getUnit(int dim), e.g. length =
 * SIUS.getInstance().getLength(); Implemented by extending UnitSystem.
 */
public class SIUS extends UnitSystem
{
	private static final SIUS s_fdsSystem = new SIUS();
	
	private SIUS()
	{
		super(Intl.intl("SI"));
		addUnit(LENGTH, SI.METER, true);
		// Added without inverse mapping, so the centimetre's system unit does not replace the
		// metre's LENGTH entry with SHORT_LENGTH.
		addUnit(SHORT_LENGTH, SI.CENTI(SI.METER), false);
		addUnit(TIME, SI.SECOND, true);
		addUnit(AREA, SI.METER.pow(2), true);
		addUnit(OCC_DENSITY, SI.METER.pow(2).divide(Unit.ONE.alternate("pers")), true);
		addUnit(INV_OCC_DENSITY, Unit.ONE.alternate("pers").divide(SI.METER.pow(2)), true);
		addUnit(VELOCITY, SI.METER.divide(SI.SECOND), true);
		// Angles stay in degrees, so ANGLE maps to the same unit in both systems.
		addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
		addUnit(ACCEL, SI.METER.divide(SI.SECOND.pow(2)), true);
		addUnit(PERSONS, Unit.ONE.alternate("pers"), true);
		addUnit(PERCENT, NonSI.PERCENT, true);
		addUnit(NONE, Unit.ONE, true);
		addUnit(SPECIFIC_FLOWRATE, Unit.ONE.alternate("pers").divide(SI.SECOND).divide(SI.METER), true);
		addUnit(FLOWRATE, Unit.ONE.alternate("pers").divide(SI.SECOND), true);
		addUnit(ANGLE_SPEED, NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
		addUnit(ZOOM_SPEED, NonSI.PERCENT.divide(SI.SECOND), true);
		
		final Unit<?> invLengthUnit = SI.METER.pow(-1);
		// The inverse metre is labelled "1/m" for display.
		addUnit(EXTINCTION_COEFFICIENT, invLengthUnit.label("1/m"), true);
	}
	
	public static SIUS getInstance()
	{
		return s_fdsSystem;
	}
	
	public static Unit unit(final int unitTypeId)
	{
		return getInstance().getUnit(unitTypeId);
	}
	
	/**
	 * For example, newud(2, AREA) is 2 square metres.
	 */
	public static UnitDouble newud(final double value, final int unitTypeId)
	{
		return new UnitDouble(value, unit(unitTypeId));
	}
}
