// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.search;

/** The result type of point and distance tests; its values are the Containment constants. */
public final class Relation extends Containment
{
	private static final long serialVersionUID = 1L;

	Relation(String name, boolean positive)
	{
		super(name, positive);
	}
}
