// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.dependencies;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The kind of a reference from a dependent object to the object it depends on. Compared by identity.
 * WEAK: the reference may be dropped or replaced when the referenced object goes; STRONG: the
 * dependent cannot do without it; CONTAINED_BY: the dependent lies inside the referenced object.
 */
public final class DLink<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	public static final DLink WEAK = new DLink<>("WEAK");
	@SuppressWarnings("rawtypes")
	public static final DLink STRONG = new DLink<>("STRONG");
	@SuppressWarnings("rawtypes")
	public static final DLink CONTAINED_BY = new DLink<>("CONTAINED_BY");

	private final String d_name;

	private DLink(final String name)
	{
		d_name = name;
	}

	private Object readResolve() throws ObjectStreamException
	{
		switch (d_name)
		{
			case "WEAK":
				return WEAK;
			case "STRONG":
				return STRONG;
			default:
				return CONTAINED_BY;
		}
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
