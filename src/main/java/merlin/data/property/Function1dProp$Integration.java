/*
 * Holds a description and a function that computes a unit-bearing range from the Merlin data.
 */
package merlin.data.property;

import java.util.function.Function;

import merlin.data.MerlinData;

import thunderheadeng.units.UnitDouble;

/**
 * Both fields are final and are set only in the constructor.
 */
public class Function1dProp$Integration
{
    public final String desc;
    public final Function<MerlinData, UnitDouble> getRange;

    public Function1dProp$Integration(final String desc, final Function<MerlinData, UnitDouble> getRange)
    {
        this.desc = desc;
        this.getRange = getRange;
    }
}
