/*
 * Lets the user enter a positive total corridor length, turns it into a length termination
 * criterion, and shows an existing one.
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
 * Indicates the length term criteria for the corridor.
 */
public class NewCorridorPanel$LengthTerm
	extends NewCorridorPanel$ATermInfo<CorridorUtil.LengthTermCrit, guiUnitDoubleField>
{
/**
 * Indicates the length term criteria for the corridor.
 */
public NewCorridorPanel$LengthTerm()
{
	// The field starts at 5.0 meters and is limited to values above zero. The meter unit only sets
	// how the field starts, since save and load both convert through Geometry.LENGTH_UNIT.
	super(CorridorUtil.LengthTermCrit.class, new MerlinUDF(5.0, DoubleVR.above(0.0, false), SI.METER), Intl.intl("Total Length:"));
	getComponent().setColumns(6);
}
/**
 * Converts the field's UnitDouble to Geometry.LENGTH_UNIT, so the criterion holds d_maxLength in
 * the same unit that load reads it back in.
 */
@Override public CorridorUtil.LengthTermCrit save(final NewCorridorPanel<?> panel) 
	{return new CorridorUtil.LengthTermCrit(((UnitDouble) getComponent().getValue()).getValue(Geometry.LENGTH_UNIT)); }
@Override public void load(final CorridorUtil.LengthTermCrit crit) 
	{ getComponent().setValue(new UnitDouble(crit.d_maxLength, Geometry.LENGTH_UNIT)); }
}
