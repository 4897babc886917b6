/*
 * Adapts a node predicate into a triangle predicate by testing each triangle's node. Equality
 * follows the wrapped predicate, so adapters over equal node filters compare equal; the hash
 * combines that predicate's hash with a fixed constant.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.util.function.Predicate;

import thunderheadeng.util.APredicate;

class TriFilters$NodeToTriFilter extends APredicate<Tri> {
	static final long serialVersionUID = 1L;
	
	private final Predicate<ANode> nodeFilter;
	
	public TriFilters$NodeToTriFilter(Predicate<ANode> i_nodeFilter) { nodeFilter = i_nodeFilter; }
	
	@Override
	public boolean test(Tri i_tri) {
		return nodeFilter.test(i_tri.node);
	}

	@Override
	public boolean equals(Object o) { return (o instanceof TriFilters$NodeToTriFilter) && ((TriFilters$NodeToTriFilter)o).nodeFilter.equals(nodeFilter); }
	
	@Override
	public int hashCode() { return 0x062ffe34 ^ nodeFilter.hashCode(); }
}
