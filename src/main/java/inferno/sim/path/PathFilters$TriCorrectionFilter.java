/*
 * Accepts only steps that enter one specific triangle.
 */
package inferno.sim.path;

import inferno.data2.Tri;

import thunderheadeng.util.APredicate;

class PathFilters$TriCorrectionFilter extends APredicate<PathChange>
{
	static final long serialVersionUID = 1L;

	public final Tri tri;

	public PathFilters$TriCorrectionFilter(final Tri _tri)
	{
		this.tri = _tri;
	}

	@Override
	public boolean test(final PathChange change)
	{
		// The null check means a filter built with a null triangle matches nothing. A non-null
		// triangle is matched by identity.
		return change.tri != null && change.tri == this.tri;
	}

	@Override
	public boolean equals(final Object o)
	{
		// Equality uses tri.equals, while test compares by identity.
		return o instanceof PathFilters$TriCorrectionFilter && ((PathFilters$TriCorrectionFilter)o).tri.equals(this.tri);
	}

	@Override
	public int hashCode()
	{
		return 0x1FD83F3E ^ this.tri.hashCode();
	}
}
