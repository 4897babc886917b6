/*
 * Triangle filter that lets a path move freely except across an edge out of a matching triangle
 * into a non-matching one.
 */
package inferno.sim.path;

import inferno.data2.Tri;

import java.util.function.Predicate;

import thunderheadeng.util.APredicate;

class PathFilters$EscapeFilter extends APredicate<PathChange>
{
	static final long serialVersionUID = 1L;

	private final Predicate<Tri> triFilter;

	public PathFilters$EscapeFilter(final Predicate<Tri> tri_criteria)
	{
		this.triFilter = tri_criteria;
	}

	@Override
	public boolean test(final PathChange change) {

		// Path begins and edge entries carry no crossing between triangles, so they always pass.
		if(change.getType() != PathChange$Type.TRI_ENTER) {
			return true;
		}

		// reject only when the triangle across the edge matches and the entered one does not
		final Tri adjTri = change.edge.getAdjTri(change.tri);
		// With A matching and B not: A into B fails, B into A passes, and B into another
		// non-matching triangle passes. An edge with no triangle across it always passes.
		return adjTri == null || !this.triFilter.test(adjTri) || this.triFilter.test(change.tri);
	}

	@Override
	public boolean equals(final Object o)
	{
		return o instanceof PathFilters$EscapeFilter && ((PathFilters$EscapeFilter)o).triFilter.equals(this.triFilter);
	}

	@Override
	public int hashCode()
	{
		return 0x12FE234A ^ this.triFilter.hashCode();
	}
}
