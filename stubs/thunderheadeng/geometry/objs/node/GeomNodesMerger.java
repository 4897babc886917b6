// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.List;

/** Joins several trees, each with a number of primitives, as children of one node. */
public class GeomNodesMerger
{
	private final List<IGeomNode> d_nodes = new ArrayList<>();
	private int d_numPrims;

	public GeomNodesMerger add(IGeomNode node, int numPrims)
	{
		d_nodes.add(node);
		d_numPrims += numPrims;
		return this;
	}

	public int getNumPrims()
	{
		return d_numPrims;
	}

	public IGeomNode finish()
	{
		if (d_nodes.size() == 1)
			return d_nodes.get(0);
		return GeomNodeUtil.newNode(d_nodes);
	}
}
