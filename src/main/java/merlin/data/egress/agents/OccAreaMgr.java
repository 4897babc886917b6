/*
 * Lookup over the predefined occupant area types. Each call builds a new PredefOccArea for every
 * Token, and the results can be searched by name or by area. An area that is not matched becomes a
 * "Custom" OccArea, and the EMPTY token is treated as the default. The min and max methods scan
 * every predefined area except the default.
 */
package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class OccAreaMgr implements Serializable
{
    static final long serialVersionUID = 1L;

    public static Collection<IOccArea> getPredefAreas()
    {
        // A new list is returned each call, in Token declaration order, so callers may change it
        // freely.
        List<IOccArea> ret = new ArrayList<>();
        for(PredefOccArea.Token t : PredefOccArea.Token.values())
        {
            IOccArea td = new PredefOccArea(t);
            ret.add(td);
        }
        return ret;
    }

    public static Collection<IOccArea> getNonEmptySpecs()
    {
        return theUtil.filter(getPredefAreas(), new Predicate<IOccArea>()
        {
            @Override
            public boolean test(IOccArea t)
            {
                // Types whose area is infinite are dropped.
                return !t.getArea().isInfinite();
            }
        });
    }

    public IOccArea get(String name)
    {
        // The first predefined type with this exact name is returned; null if there is none.
        for(IOccArea td : getPredefAreas())
        {
            if(td.getName().equals(name))
            {
                return td;
            }
        }
        return null;
    }

    public IOccArea get(UnitDouble ud)
    {
        // The first predefined type with an equal area is returned. Otherwise ud is wrapped as a
        // "Custom" OccArea, so this method never returns null.
        for(IOccArea td : getPredefAreas())
        {
            if(td.getArea().equals(ud))
            {
                return td;
            }
        }
        return new OccArea(Intl.intl("Custom"), ud);
    }

    public IOccArea getDefault()
    {
        // A new instance is built each call, so isDefault depends on equals rather than identity.
        return new PredefOccArea(PredefOccArea.Token.EMPTY);
    }

    public boolean isDefault(IOccArea td)
    {
        return getDefault().equals(td);
    }

    public boolean isCustom(IOccArea td)
    {
        return td instanceof OccArea;
    }

    public Collection<IOccArea> getTypes()
    {
        return Collections.unmodifiableCollection(getPredefAreas());
    }

    public UnitDouble getMinDensity()
    {
        // The search starts at the largest value, so the first non-default area replaces it. For
        // areas 0.5, 2 and 10 the result is 0.5. If every type were the default, the starting
        // value would come back.
        UnitDouble ret = UnitDouble.maxValue(SIUS.unit(2));
        for(IOccArea ii : getPredefAreas())
        {
            if(isDefault(ii)) // default is surplus to requirements
            {
                continue;
            }
            UnitDouble area = ii.getArea();
            if(area.compareTo(ret) < 0)
            {
                ret = area;
            }
        }
        return ret;
    }

    public UnitDouble getMaxDensity()
    {
        // This is the mirror of getMinDensity: starting from the most negative value, areas 0.5, 2
        // and 10 give 10.
        UnitDouble ret = UnitDouble.maxNegValue(SIUS.unit(2));
        for(IOccArea ii : getPredefAreas())
        {
            if(isDefault(ii)) // default is surplus to requirements
            {
                continue;
            }
            UnitDouble area = ii.getArea();
            if(area.compareTo(ret) > 0)
            {
                ret = area;
            }
        }
        return ret;
    }
}
