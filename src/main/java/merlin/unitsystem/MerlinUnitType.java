/*
 * Supplies the unit for one unit-type code, looking it up again on every getUnit call. It uses the
 * running app's unit system, or SIUS when no app exists or it holds no data. As an event observer
 * it has nothing to refresh.
 */
package merlin.unitsystem;

import java.io.Serializable;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Unit source for one unit type (UnitSystem.LENGTH, TIME, ...): the unit of that type in the
 * editor's current unit system, or in SI when no editor runs. The unit is looked up on every call,
 * so it follows changes of the unit system.
 */
public class MerlinUnitType implements IUnitSrc, IEventObserver, Serializable
{
	private static final long serialVersionUID = 1L;
	
	private final int d_unitType;
	
	public MerlinUnitType(final int unitType)
	{
		d_unitType = unitType;
	}
	
	@Override
	public Unit getUnit()
	{
		final MerlinApp app = MerlinApp.getApp();
		final UnitSystem us = (app != null && app.getData() != null) ? app.getUnitSystem() : null;
		return (us != null ? us : SIUS.getInstance()).getUnit(d_unitType);
	}
	
	/**
	 * Nothing is cached: a UNITSYSTEM_CHANGED event needs no work, as getUnit reads the current
	 * unit system.
	 */
	@Override
	public void update(final Events events)
	{
	}
}
