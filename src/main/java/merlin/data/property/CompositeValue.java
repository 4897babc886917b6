/*
 * Wraps a PropertySet so that equality, hash code and text all come from the wrapped set; two
 * values holding equal sets are equal, and all three accept a null set.
 */
package merlin.data.property;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.util.PropertySet;

/**
 * The value of a {@link CompositeProp}: the values of its member properties, keyed by those
 * properties.
 */
public final class CompositeValue implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final PropertySet d_vals;

    public CompositeValue(final PropertySet vals)
    {
        d_vals = vals;
    }

    /** Returns the member values. */
    public PropertySet vals()
    {
        // Returns the held set itself, not a copy.
        return d_vals;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return obj == this || (obj instanceof CompositeValue && Objects.equals(d_vals, ((CompositeValue)obj).d_vals));
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(d_vals);
    }

    @Override
    public String toString()
    {
        return String.valueOf(d_vals);
    }
}
