/*
 * A function of one variable with the same height, val, at every x. It converts itself into the
 * other function forms: a flat piecewise line, or a single endless impulse. It also converts into
 * the simulator's constant function and a flowrate built from that function. Because the height
 * never depends on x, the x unit passed to these conversions only sets the unit of the x values in
 * the results.
 */
package merlin.data.value;

import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;

import java.io.Serializable;
import java.util.Collections;
import java.util.function.UnaryOperator;

import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class ConstFunction1d implements Serializable, IFunction1d
{
    static final long serialVersionUID = 1l;

    /**
     * Carries both the number and its unit; format displays that unit after the formatter maps it,
     * and toInfernoFunction reads the number in the requested y unit.
     */
    public final UnitDouble val;

    public ConstFunction1d(UnitDouble val)
    {
        this.val = val;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || (obj instanceof ConstFunction1d && ((ConstFunction1d)obj).val.equals(val));
    }

    @Override
    public int hashCode()
    {
        // Mixes a fixed constant with val's hash, so two functions that are equal under equals
        // (equal val) always hash alike.
        return 0xf88d83ef ^ (val.hashCode());
    }

    @Override
    public String format(UnaryOperator<Unit> unitFormatter)
    {
        Unit unit = unitFormatter.apply(val.getUnit());
        return Global.format(val, unit, 3);
    }

    @Override
    public inferno.data2.value.IFunction1d toInfernoFunction(Unit xUnit, Unit yUnit)
    {
        double height = val.get(yUnit);
        return new inferno.data2.value.ConstFunction1d(height);
    }

    @Override
    public IOccSourceFlowrate toInfernoOccSourceFlowrate(long randomSeed)
    {
        // Reads x in seconds and y per second, so the constant is taken as a rate per second; a
        // val of 2 per minute becomes a height of 2/60 here.
        return new AUCOccSourceFlowrate(toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
    }

    @Override
    public PiecewiseFunction1d toPiecewise(Function1dProp type)
    {
        Unit xUnit = SIUS.unit(type.x.unitType);
        // Two vertices with the same height give a flat line; for a val of 5 this is (0, 5) and
        // (1, 5) in the property's x unit.
        return PiecewiseFunction1d.newFunction(
            new UnitDouble(0, xUnit), val,
            new UnitDouble(1, xUnit), val);
    }

    @Override
    public ConstFunction1d toConstant(Function1dProp type)
    {
        return this;
    }

    @Override
    public ImpulseFunction1d toImpulse(Function1dProp type)
    {
        Unit xUnit = SIUS.unit(type.x.unitType);
        // The default height is zero in val's unit, and one pulse runs from x 0 for an infinite
        // duration at height val, so the height is val at every x from 0 on.
        return new ImpulseFunction1d(
            new UnitDouble(0, val.getUnit()),
            Collections.singletonList(new ImpulseFunction1d.Pulse(
                new UnitDouble(0, xUnit),
                new UnitDouble(Double.POSITIVE_INFINITY, xUnit),
                val)));
    }
}
