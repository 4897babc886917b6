/*
 * Accepts triangle entries into triangles of one node across an edge joining two different nodes.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import thunderheadeng.util.APredicate;

class PathFilters$NodeCorrectionFilter extends APredicate<PathChange>
{
	static final long serialVersionUID = 1L;

	public final ANode node;

	public PathFilters$NodeCorrectionFilter(final ANode _node)
	{
		this.node = _node;
	}

	@Override
	public boolean test(final PathChange change)
	{
		// Both fields must be set, and the node is compared by identity. An edge whose two nodes
		// are the same object is rejected.
		return change.tri != null && change.edge != null
				&& change.edge.getNode1() != change.edge.getNode2() && change.tri.node == this.node;
	}

	@Override
	public boolean equals(final Object o)
	{
		// Equality uses node.equals even though test matches the node by identity.
		return o instanceof PathFilters$NodeCorrectionFilter && ((PathFilters$NodeCorrectionFilter)o).node.equals(this.node);
	}

	@Override
	public int hashCode()
	{
		return 0x34987FAD ^ this.node.hashCode();
	}
}
