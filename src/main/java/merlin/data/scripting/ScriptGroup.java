/*
 * Groups ScriptObj entries in a composite under a given name, and its filter predicate is built
 * from ScriptObj.class.
 */
package merlin.data.scripting;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * Grouping of scripts in a composite
 * 
 *
 */
public class ScriptGroup extends Composite<ScriptObj>
{
    static final long serialVersionUID = 1L;

    public ScriptGroup(String name)
    {
        super(name);
    }

    /**
     * Built once per instance from ScriptObj.class and handed out by getFilter, so each call
     * returns the same predicate object.
     */
    private final Predicate<ICompElement> FILTER = new TypeFilter(ScriptObj.class);
    public Predicate<ICompElement> getFilter()
    {
        return FILTER;
    }
}
