/*
 * Adapts a triangle predicate into a PathChange predicate by testing the triangle each step
 * enters.
 */
package inferno.sim.path;

import inferno.data2.Tri;

import java.util.function.Predicate;

import thunderheadeng.util.APredicate;

class PathFilters$TriToPathFilter extends APredicate<PathChange>
{
	static final long serialVersionUID = 1L;

	private final Predicate<Tri> triFilter;

	public PathFilters$TriToPathFilter(final Predicate<Tri> tri_criteria)
	{
		this.triFilter = tri_criteria;
	}

	@Override
	public boolean test(final PathChange change) {

		// Only EDGE_ENTER skips the filter. A PATH_BEGIN step reaches the filter with whatever tri
		// it holds, which may be null.
		return change.getType() == PathChange$Type.EDGE_ENTER || this.triFilter.test(change.tri);
	}

	@Override
	public boolean equals(final Object o)
	{
		return o instanceof PathFilters$TriToPathFilter
				&& ((PathFilters$TriToPathFilter)o).triFilter.equals(this.triFilter);
	}

	@Override
	public int hashCode()
	{
		return 0x269238FE ^ this.triFilter.hashCode();
	}
}
