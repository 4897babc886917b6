package merlin.data.value;

import inferno.sim.occsource.IOccSourceFlowrate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A function of one variable with units. It can be converted to the other function forms and to
 * its INFERNO counterpart.
 */
public interface IFunction1d
{
    /** Convert to a Piecewise Function */
    PiecewiseFunction1d toPiecewise(Function1dProp prop);

    /** Convert to a Constant Function */
    ConstFunction1d toConstant(Function1dProp prop);

    /** Convert this function to an Impulse Function */
    ImpulseFunction1d toImpulse(Function1dProp prop);

    /**
     * Each pulse becomes one interval with the same start, duration and height, drawn with a
     * uniform distribution. The impulse's default value is not carried over.
     */
    default RandomizedImpulseFunction1d toRandomizedImpulse(Function1dProp prop)
    {
        ImpulseFunction1d impulse = toImpulse(prop);
        List<RandomizedImpulseFunction1d.Interval> intervals = new ArrayList<>(impulse.entries.size());
        for (ImpulseFunction1d.Pulse pulse : impulse.entries)
            intervals.add(new RandomizedImpulseFunction1d.Interval(pulse.x, pulse.duration, pulse.y));
        return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.UNIFORM, intervals);
    }

    /** Formats the function for display in the user interface.
     *
     * @param unitFormatter Used to convert units to the standard interface output units.
     */
    String format(UnaryOperator<Unit> unitFormatter);

    /** Converts to the INFERNO equivalent.
     *
     * @param xUnit the units to convert the x values to
     * @param yUnit the units to convert the y values to.
     */
    inferno.data2.value.IFunction1d toInfernoFunction(Unit xUnit, Unit yUnit);

    IOccSourceFlowrate toInfernoOccSourceFlowrate(long randomSeed);

    /**
     * @param type The type of this function.
     * @return The area under this function between t1 and t2.
     */
    default UnitDouble integrate(Function1dProp type, UnitDouble t1, UnitDouble t2)
    {
        // The x and y units come from the property's unit types through SIUS.
        return integrate(SIUS.unit(type.x.unitType), SIUS.unit(type.y.unitType), t1, t2);
    }

    default UnitDouble integrate(Unit xUnit, Unit yUnit, UnitDouble t1, UnitDouble t2)
    {
        // The result unit is y times x. For a flowrate in one per second over seconds this gives a
        // count.
        Unit unit = yUnit.multiply(xUnit);
        inferno.data2.value.IFunction1d infernoFn = toInfernoFunction(xUnit, yUnit);
        // A null INFERNO function counts as zero area.
        if (infernoFn == null)
            return new UnitDouble(0, unit);
        else
            return new UnitDouble(infernoFn.getAUC(t1.get(xUnit), t2.get(xUnit)), unit);
    }

    /**
     * @param randomSeed The random seed used to make this determination.
     * @param timeLimit The time limit used to make this determination.
     * @return The total number of potential Occs that could be created.
     */
    default int getMaxNumOccs(long randomSeed, UnitDouble timeLimit)
    {
        // The time limit is converted to seconds to match the x unit used by
        // toInfernoOccSourceFlowrate in these classes.
        return toInfernoOccSourceFlowrate(randomSeed).getMaxCount(timeLimit.get(SI.SECOND));
    }
}
