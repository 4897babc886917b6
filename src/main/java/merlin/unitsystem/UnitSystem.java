/*
 * Holds a map from integer dimension ids to units for each unit system instance, plus one static
 * reverse map from unit to id that every subclass shares. Subclass constructors fill both maps
 * through addUnit. getUnit and the named getters read the instance map. The static getType(Unit)
 * reads the shared map, so it knows only units from systems whose instances have been created.
 * getType(int, boolean) wraps an id in a MerlinUnitType and can register it as an observer of the
 * application's data events.
 */
package merlin.unitsystem;

import java.util.HashMap;
import java.util.Map;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

/**
 * Base class holding mapping between dimension and unit.
 */

public abstract class UnitSystem
{
	/**
	 * Dimension ids that key both maps; ids 0 through 16 are used, and getType(Unit) returns -1
	 * for a unit it does not know.
	 */
	public static final int							LENGTH							= 0;
	public static final int							TIME							= 1;
	
	public static final int							OCC_DENSITY						= 2;
	public static final int							INV_OCC_DENSITY					= 3;
	public static final int							AREA							= 4;
	public static final int							VELOCITY						= 5;
	public static final int							SHORT_LENGTH					= 6;
	public static final int							ANGLE							= 7;
	public static final int							ACCEL							= 8;
	
	public static final int							PERSONS							= 9;
	public static final int							PERCENT							= 10;
	public static final int							NONE							= 11;
	
	public static final int							SPECIFIC_FLOWRATE				= 12;
	public static final int							FLOWRATE						= 13;
	public static final int							ANGLE_SPEED						= 14;
	public static final int							ZOOM_SPEED						= 15;
	
	public static final int 						EXTINCTION_COEFFICIENT			= 16;
	
	/**
	 * Shared by all subclasses; a later put for an equal unit replaces the earlier id, so the last
	 * registration wins.
	 */
	private static final Map<Unit, Integer>	 		s_unitTypeMap					= new HashMap<>();
	
	private final String							d_name;
	private final Map<Integer, Unit>				d_typeUnitMap;
	
	public UnitSystem(final String name)
	{
		d_name = name;
		d_typeUnitMap = new HashMap<>();
	}
	
	protected void addUnit(final int type, final Unit unit, final boolean invertMappingAllowed)
	{
		d_typeUnitMap.put(type, unit);
		s_unitTypeMap.put(unit, type);
		// With inversion allowed, the base system unit also maps to this type; for example,
		// foot-per-second registration makes metres per second resolve to VELOCITY.
		if (invertMappingAllowed)
			s_unitTypeMap.put(unit.getSystemUnit(), type);
	}
	
	public String getSystemName()
	{
		return d_name;
	}
	
	public static int getType(final Unit unit)
	{
		Integer unitType = s_unitTypeMap.get(unit);
		// Falls back to the system unit, so a yard, which is not registered itself, resolves
		// through the metre to LENGTH.
		if (unitType == null)
			unitType = s_unitTypeMap.get(unit.getSystemUnit());
		return (unitType != null) ? unitType : -1;
	}
	
	public static IUnitSrc getType(final int unitType, final boolean track)
	{
		final MerlinUnitType ut = new MerlinUnitType(unitType);
		// Only tracked instances are added as observers of the application data's events.
		if (track)
			MerlinApp.getApp().getData().getEvents().addObserver(ut);
		return ut;
	}
	
	/**
	 * Arbitrary unit
	 */
	public Unit getUnit(final int unitTypeId)
	{
		// Returns null for an id this system never registered.
		return d_typeUnitMap.get(unitTypeId);
	}
	
	public Unit getLength()
	{
		return getUnit(LENGTH);
	}
	
	public Unit getTime()
	{
		return getUnit(TIME);
	}
	
	public Unit getOccDensity()
	{
		return getUnit(OCC_DENSITY);
	}
	
	public Unit getInvOccDensity()
	{
		return getUnit(INV_OCC_DENSITY);
	}
	
	public Unit getArea()
	{
		return getUnit(AREA);
	}
	
	public Unit getAngle()
	{
		return getUnit(ANGLE);
	}
	
	public Unit getAccel()
	{
		return getUnit(ACCEL);
	}
	
	public Unit getPersons()
	{
		return getUnit(PERSONS);
	}
	
	public Unit getSpecificFlowrate()
	{
		return getUnit(SPECIFIC_FLOWRATE);
	}
}
