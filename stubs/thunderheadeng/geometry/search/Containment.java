// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.search;

import java.io.Serializable;

/**
 * How a candidate lies relative to a search region. positive is true for INSIDE and INTERSECTS.
 * The constants are Relation objects, so tests written to return a Relation give the same values.
 */
public class Containment implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final Relation INSIDE = new Relation("INSIDE", true);
	public static final Relation OUTSIDE = new Relation("OUTSIDE", false);
	public static final Relation INTERSECTS = new Relation("INTERSECTS", true);

	public final boolean positive;
	private final String d_name;

	Containment(String name, boolean positive)
	{
		this.d_name = name;
		this.positive = positive;
	}

	public String name()
	{
		return d_name;
	}

	public static Containment[] values()
	{
		return new Containment[] { INSIDE, OUTSIDE, INTERSECTS };
	}

	/** Keeps the constants unique when read back from a stream. */
	protected Object readResolve()
	{
		for (Containment c : values())
			if (c.d_name.equals(d_name))
				return c;
		return this;
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
