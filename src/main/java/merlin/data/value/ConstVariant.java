/*
 * A time-series variant whose value never changes. Every query answers from the one stored value:
 * the initial value is that value, and isAlways just compares against it. Discrete values hold at
 * most one entry, the value at time 0 s, and only when the caller asks for the initial value and
 * it is non-null. cyclicEquals passes its set of pairs on to theUtil so that comparisons of linked
 * object graphs share it.
 */
package merlin.data.value;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class ConstVariant<ValType> implements Serializable, IVariant<ValType>, ICyclicSurrogate
{
    static final long serialVersionUID = 1l;

    public final ValType value;

    public ConstVariant(ValType value)
    {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Objects.equals lets two variants that both hold null compare equal.
        return obj == this || (obj instanceof ConstVariant<?>
          && Objects.equals(((ConstVariant<?>)obj).value, value));
    }

    @Override
    public int hashCode()
    {
        return 0xe233ffa3 ^ theUtil.hashCode(value);
    }

    @Override
    public ValType getInitialValue()
    {
        return value;
    }

    @Override
    public boolean isAlways(ValType val)
    {
        // With no other values over time, this is a single comparison with the stored value.
        return theUtil.equal(value, val);
    }

    @Override
    public List<DiscreteVariant.Entry<ValType>> getDiscreteValues(boolean includeInitial)
    {
        if (includeInitial)
        {
            ValType initialVal = getInitialValue();
            // A null value yields an empty list rather than an entry holding null.
            return (initialVal != null)
                ? Collections.singletonList(
                    new DiscreteVariant.Entry<>(new UnitDouble(0, SI.SECOND), initialVal))
                : Collections.emptyList();
        }
        else
        {
            // Without the initial value there is nothing left to report, because this variant
            // never changes.
            return Collections.emptyList();
        }
    }

    @Override
    public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> equivClasses)
    {
        if (obj == this)
            return true;

        // Needs the exact same class, while equals accepts any ConstVariant by instanceof.
        if (obj == null || !obj.getClass().equals(getClass()))
            return false;

        ConstVariant<?> cv = (ConstVariant<?>)obj;
        // The same equivClasses set goes into the nested comparison, so pairs already met in the
        // graph are shared with it.
        return theUtil.equal(value, cv.value, equivClasses);
    }
}
