/*
 * Composite that groups EgressAgent objects and nested groups of its own class. Its filter admits
 * only those two types, and new subgroups are created with the same class.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class EgressAgentComp extends GeomComposite<EgressAgent>
{
    static final long serialVersionUID = 1L;

    public EgressAgentComp(String name)
    {
        super(name);
    }

    @Override
    public Composite<?> newGroup(String name)
    {
        return new EgressAgentComp(name);
    }
    
    /**
     * A single predicate instance is shared by every group.
     */
    private static final Predicate<ICompElement> s_filter = new TypeFilter<>(EgressAgent.class, EgressAgentComp.class);

    @Override
    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }
    
    @Override
    protected boolean getCachingAllowed(Object prop)
    {
        // Caching is turned off for any property in OccProfile.ALL_PROPS; every other property
        // follows the superclass rule.
        if(OccProfile.ALL_PROPS.contains(prop))
        {
            return false;
        }
        return super.getCachingAllowed(prop);
    }
    
    @Override
    public String getNewGroupName()
    {
        return Intl.intl("Occupant Group");
    }

}
