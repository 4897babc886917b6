/*
 * Singleton that rejects crossing a one-way door from the wrong side.
 */
package inferno.sim.path;

import java.io.ObjectStreamException;

import thunderheadeng.util.APredicate;

class PathFilters$RejectOnewayDoors extends APredicate<PathChange>
{
	static final long serialVersionUID = 1L;

	private PathFilters$RejectOnewayDoors() {}

	public static final PathFilters$RejectOnewayDoors INSTANCE = new PathFilters$RejectOnewayDoors();

	/**
	 * Fails only for a TRI_ENTER step through a door whose node has a one-way direction, when the
	 * entered triangle is the edge's source triangle for that direction. Every other step passes.
	 */
	@Override
	public boolean test(final PathChange change)
	{
		// if oneway and dir does not match, test fails
		return change.getType() != PathChange$Type.TRI_ENTER || !change.edge.isDoor()
				|| change.edge.data.node.getOnewayDir() == null || change.tri != change.edge.getSrcTri(change.edge.data.node.getOnewayDir());
	}

	/**
	 * Resolves to INSTANCE so that deserialization does not make a second instance.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}
}
