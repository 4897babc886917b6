/*
 * Lets the user enter a positive total horizontal run for a corridor, builds a run termination
 * criterion from it, and shows an existing one.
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
 * Indicates the run term criteria for the corridor.
 */
public class NewCorridorPanel$RunTerm
	extends NewCorridorPanel$ATermInfo<CorridorUtil.RunTermCrit, guiUnitDoubleField>
{
/**
 * Indicates the run term criteria for the corridor.
 */
public NewCorridorPanel$RunTerm()
{
	// Starts at 5.0 meters and is limited to values above zero. Meters only set the starting
	// display, since conversion goes through Geometry.LENGTH_UNIT both ways.
	super(CorridorUtil.RunTermCrit.class, new MerlinUDF(5.0, DoubleVR.above(0.0, false), SI.METER), Intl.intl("Total Run:"));
	getComponent().setColumns(6);
}
/**
 * Reads the UnitDouble in Geometry.LENGTH_UNIT, matching the unit that load uses when it wraps
 * d_maxRun.
 */
@Override public CorridorUtil.RunTermCrit save(final NewCorridorPanel<?> panel) 
	{return new CorridorUtil.RunTermCrit(((UnitDouble) getComponent().getValue()).getValue(Geometry.LENGTH_UNIT)); }
@Override public void load(final CorridorUtil.RunTermCrit crit) 
	{ getComponent().setValue(new UnitDouble(crit.d_maxRun, Geometry.LENGTH_UNIT)); }
}
