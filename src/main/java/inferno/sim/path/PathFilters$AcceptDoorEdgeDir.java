/*
 * Accepts only triangle entries across one specific edge, compared by identity, in the given exit
 * direction.
 */
package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;

import thunderheadeng.util.APredicate;

class PathFilters$AcceptDoorEdgeDir extends APredicate<PathChange>
{
	static final long serialVersionUID = 1L;

	public final WingedEdge doorEdge;
	public final DoorDir acceptDir;

	public PathFilters$AcceptDoorEdgeDir(final WingedEdge _door, final DoorDir _acceptDir)
	{
		this.doorEdge = _door;
		this.acceptDir = _acceptDir;
	}

	@Override
	public boolean equals(final Object o)
	{
		return o == this || (o instanceof PathFilters$AcceptDoorEdgeDir
				&& ((PathFilters$AcceptDoorEdgeDir)o).doorEdge == this.doorEdge && ((PathFilters$AcceptDoorEdgeDir)o).acceptDir == this.acceptDir);
	}

	@Override
	public int hashCode()
	{
		return 0x92349FE ^ this.doorEdge.hashCode() + this.acceptDir.hashCode();
	}

	@Override
	public boolean test(final PathChange change) {

		// TRI_ENTER guarantees edge and tri are set before getDoorDir reads them. The edge must be
		// this exact object, not just an equal one.
		return change.getType() == PathChange$Type.TRI_ENTER && this.doorEdge == change.edge
				&& PathFilters.getDoorDir(change) == this.acceptDir;
	}
}
