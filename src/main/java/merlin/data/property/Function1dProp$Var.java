/*
 * Describes one axis variable of a one-dimensional function: its text, its delta text, its int
 * unit type and a filter on unit values.
 */
package merlin.data.property;

import java.util.function.Predicate;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;

public class Function1dProp$Var
{
    public final String desc;
    public final String deltaDesc;
    public final int unitType;
    public final Predicate<UnitDouble> filter;

    public Function1dProp$Var(final String desc, final int unitType)
    {
        // With no filter given, the variable uses Filters.acceptAll().
        this(desc, unitType, Filters.acceptAll());
    }

    public Function1dProp$Var(final String desc, final int unitType, final Predicate<UnitDouble> filter)
    {
        // Without a separate delta description, deltaDesc reuses desc.
        this(desc, desc, unitType, filter);
    }

    public Function1dProp$Var(final String desc, final String deltaDesc, final int unitType, final Predicate<UnitDouble> filter)
    {
        this.desc = desc;
        this.deltaDesc = deltaDesc;
        this.unitType = unitType;
        this.filter = filter;
    }

}
