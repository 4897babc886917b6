/*
 * Lets the user enter a positive total corridor rise, turns it into a rise termination criterion,
 * and displays an existing one.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.CorridorUtil;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * Indicates the rise term criteria for the corridor.
 */
public class NewCorridorPanel$RiseTerm
	extends NewCorridorPanel$ATermInfo<CorridorUtil.RiseTermCrit, guiUnitDoubleField>
{
/**
 * Indicates the rise term criteria for the corridor.
 */
public NewCorridorPanel$RiseTerm()
{
	// Starts at 3.0 meters and is limited to values above zero. The display unit does not matter
	// to the model, because save and load work in Geometry.LENGTH_UNIT.
	super(CorridorUtil.RiseTermCrit.class, new MerlinUDF(3.0, DoubleVR.above(0.0, false), SI.METER), Intl.intl( "Total Rise:"));
	getComponent().setColumns(6);
}
/**
 * Takes the field's UnitDouble in Geometry.LENGTH_UNIT, which is the unit load assumes when it
 * wraps d_rise.
 */
@Override public CorridorUtil.RiseTermCrit save(final NewCorridorPanel<?> panel) 
	{return new CorridorUtil.RiseTermCrit(((UnitDouble) getComponent().getValue()).getValue(Geometry.LENGTH_UNIT)); }
@Override public void load(final CorridorUtil.RiseTermCrit crit) 
	{ getComponent().setValue(new UnitDouble(crit.d_rise, Geometry.LENGTH_UNIT)); }
}
