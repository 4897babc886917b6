/*
 * Occupant count that stays at a fixed number no matter what area is supplied.
 */
package merlin.data.egress.agents;

import java.util.function.Supplier;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;

public class ConstOccCount implements IOccCount
{
    static final long serialVersionUID = 1L;

    public int count;

    public ConstOccCount(int count)
    {
        this.count = count;
    }

    @Override
    public int hashCode()
    {
        // The hash depends on count alone, matching equals.
        return 33602 + count;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || (obj instanceof ConstOccCount && ((ConstOccCount)obj).count == count);
    }

    @Override
    public long getNumOccs(Supplier<UnitDouble> ud)
    {
        return count;
    }

    @Override
    public String toString()
    {
        return String.format(Intl.intl("%d pers"), count);
    }
}
