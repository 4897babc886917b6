/*
 * Singleton that lets a triangle entry through an edge with an exit blocking direction only when
 * it crosses in that same direction.
 */
package inferno.sim.path;

import inferno.data2.DoorDir;

import java.io.ObjectStreamException;

import thunderheadeng.util.APredicate;

class PathFilters$RejectBlockingEdges extends APredicate<PathChange>
{
	static final long serialVersionUID = 1L;

	private PathFilters$RejectBlockingEdges() {}

	public static final PathFilters$RejectBlockingEdges INSTANCE = new PathFilters$RejectBlockingEdges();

	@Override
	public boolean test(final PathChange change) {

		final DoorDir dir = change.getDir();

		// A null direction means tri or edge is missing, so path begins and edge entries pass.
		if(dir == null) {
			return true;
		}

		final DoorDir exitBlockingDir = change.edge.getExitBlockingDir();

		// An edge with no blocking direction passes in any direction.
		return exitBlockingDir == null || dir == exitBlockingDir;
	}

	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}
}
