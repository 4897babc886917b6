/*
 * Adapts an edge predicate into a PathChange predicate by testing the edge each step crosses.
 */
package inferno.sim.path;

import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import thunderheadeng.util.APredicate;

class PathFilters$EdgeToPathFilter extends APredicate<PathChange>
{
	static final long serialVersionUID = 1L;

	private final Predicate<WingedEdge> edgeFilter;

	public PathFilters$EdgeToPathFilter(final Predicate<WingedEdge> edge_criteria)
	{
		this.edgeFilter = edge_criteria;
	}

	@Override
	public boolean test(final PathChange change) {

		// A PATH_BEGIN step always passes. Any other type implies a non-null edge, so the filter
		// never receives null here.
		return change.getType() == PathChange$Type.PATH_BEGIN || this.edgeFilter.test(change.edge);
	}

	@Override
	public boolean equals(final Object o)
	{
		// Two wrappers are equal when their wrapped predicates are equal, which lets equal filters
		// be recognised as one.
		return o instanceof PathFilters$EdgeToPathFilter
				&& ((PathFilters$EdgeToPathFilter)o).edgeFilter.equals(this.edgeFilter);
	}

	@Override
	public int hashCode()
	{
		return 0x234F32FE ^ this.edgeFilter.hashCode();
	}
}
