/*
 * Accepts only triangle entries across an edge whose door node is the given door, crossed in the
 * given direction.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import thunderheadeng.util.APredicate;

class PathFilters$AcceptDoorDir extends APredicate<PathChange>
{
	static final long serialVersionUID = 1L;

	public final ANode door;
	public final DoorDir acceptDir;

	public PathFilters$AcceptDoorDir(final ANode _door, final DoorDir _acceptDir)
	{
		this.door = _door;
		this.acceptDir = _acceptDir;
	}

	@Override
	public boolean equals(final Object o)
	{
		return o == this || (o instanceof PathFilters$AcceptDoorDir
				&& ((PathFilters$AcceptDoorDir)o).door == this.door && ((PathFilters$AcceptDoorDir)o).acceptDir == this.acceptDir);
	}

	@Override
	public int hashCode()
	{
		// Addition is evaluated before the XOR.
		return 0x92349FE ^ this.door.hashCode() + this.acceptDir.hashCode();
	}

	@Override
	public boolean test(final PathChange change) {

		// The type check comes first so edge and tri are non-null before edge is dereferenced. The
		// direction is the edge's exit direction from the entered triangle.
		return change.getType() == PathChange$Type.TRI_ENTER && this.door == change.edge.getDoorNode()
				&& PathFilters.getDoorDir(change) == this.acceptDir;
	}
}
