/*
 * Defines the single US customary unit system. Its private constructor registers a unit for each
 * of the 17 dimension ids declared in UnitSystem, using feet, inches, seconds and degrees. The
 * static helpers look units up on that one instance. Because addUnit also fills the static reverse
 * map shared through UnitSystem, creating this instance makes these units resolvable through
 * UnitSystem.getType.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Singleton English (US customary) unit system. To get the unit for a certain
 * dimension, use EnglishUS.getInstance().getUnit(int dim), e.g. length =
 * EnglishUS.getInstance().getLength(); Implemented by extending UnitSystem.
 */
public class EnglishUS extends UnitSystem
{
	/**
	 * Built eagerly when the class initializes, so the reverse-map entries exist as soon as
	 * EnglishUS is loaded.
	 */
	private static final EnglishUS s_fdsSystem = new EnglishUS();
	
	private EnglishUS()
	{
		super(Intl.intl("EN"));
		addUnit(LENGTH, NonSI.FOOT, true);
		// Added without inverse mapping, so only the inch itself maps to SHORT_LENGTH; mapping its
		// system unit too would replace the entry the foot registered for LENGTH.
		addUnit(SHORT_LENGTH, NonSI.INCH, false);
		addUnit(TIME, SI.SECOND, true);
		addUnit(AREA, NonSI.FOOT.pow(2), true);
		// Persons are Unit.ONE under the alternate symbol "pers", so occupant density is expressed
		// as square feet per person.
		addUnit(OCC_DENSITY, NonSI.FOOT.pow(2).divide(Unit.ONE.alternate("pers")), true);
		addUnit(INV_OCC_DENSITY, Unit.ONE.alternate("pers").divide(NonSI.FOOT.pow(2)), true);
		addUnit(VELOCITY, NonSI.FOOT.divide(SI.SECOND), true);
		addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
		addUnit(ACCEL, NonSI.FOOT.divide(SI.SECOND.pow(2)), true);
		addUnit(PERSONS, Unit.ONE.alternate("pers"), true);
		addUnit(PERCENT, NonSI.PERCENT, true);
		addUnit(NONE, Unit.ONE, true);
		addUnit(SPECIFIC_FLOWRATE, Unit.ONE.alternate("pers").divide(SI.SECOND).divide(NonSI.FOOT), true);
		addUnit(FLOWRATE, Unit.ONE.alternate("pers").divide(SI.SECOND), true);
		addUnit(ANGLE_SPEED, NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
		addUnit(ZOOM_SPEED, NonSI.PERCENT.divide(SI.SECOND), true);
		
		final Unit<?> invLengthUnit = NonSI.FOOT.pow(-1);
		// The inverse foot is labelled "1/ft" for display.
		addUnit(EXTINCTION_COEFFICIENT, invLengthUnit.label("1/ft"), true);
	}
	
	public static EnglishUS getInstance()
	{
		return s_fdsSystem;
	}
	
	public static Unit unit(final int unitTypeId)
	{
		return getInstance().getUnit(unitTypeId);
	}
	
	/**
	 * Pairs a value with this system's unit for the id; for example, newud(3, LENGTH) is 3 ft.
	 */
	public static UnitDouble newud(final double value, final int unitTypeId)
	{
		return new UnitDouble(value, unit(unitTypeId));
	}
}
