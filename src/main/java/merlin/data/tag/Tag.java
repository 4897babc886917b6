/*
 * A named tag element that exposes only its name as an editable property. surrogateEquals treats
 * two tags as the same when their names match ignoring case, and toString returns the name.
 */
package merlin.data.tag;

import java.util.List;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.ISurrogate;

/**
 * Tag naming abstraction
 * 
 *
 */
public class Tag extends NamedMerlinObj implements ICompElement, ISurrogate
{
    private static final long serialVersionUID = 1L;
    /**
     * The tag's property list contains only the inherited NAME key.
     */
    public static final PropertyDefs<Tag> PROP_TYPES = new PropertyDefs<Tag>(Tag.class, List.of(), NAME);

    public Tag(String name)
    {
        super(name);
    }

    public PropertyDefs<Tag> getAllLocalProperties()
    {
        return PROP_TYPES;
    }


    @SuppressWarnings("unchecked")
    public Set<Object> getPropTypes(int editMode)
    {
        return (Set<Object>) (Set<?>) PROP_TYPES.props();
    }


    @SuppressWarnings("unchecked")
    public <T> void setProperty(Object prop, T value)
    {
        // Any other key triggers the assert only when assertions are enabled; otherwise the call
        // does nothing.
        if (prop == NAME)
        {
            setName((String) value);
        }
        else
            assert (false) : "Unsupported Operation: <Tags>.setProperty(" + prop + ")";
    }

    public Object getProperty(Object prop)
    {
        if (prop == NAME)
        {
            return getName();
        }

        return NOT_SUPPORTED;
    }

    /*
     * (non-Javadoc)
     * @see thunderheadeng.util.ISurrogate#surrogateEquals(java.lang.Object)
     */
    @Override
    public boolean surrogateEquals(Object compareWith)
    {
        if (compareWith == this)
            return true;

        if (compareWith == null)
            return false;

        if (compareWith instanceof Tag)
        {
            Tag asTag = (Tag) compareWith;
            // Names are lower-cased before comparison, so "Fire" and "fire" count as the same tag.
            return this.getName().toLowerCase().equals(asTag.getName().toLowerCase());
        }

        return false;
    }
    
    /**
     * Returns the bare name, so displays and string joins show the tag text directly.
     */
    public String toString()
    {
        return getName();
    }
}
