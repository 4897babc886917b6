/*
 * Singleton predicate that accepts a triangle entry only through an elevator door into a triangle
 * whose node has no elevator level.
 */
package inferno.sim.path;

import java.io.ObjectStreamException;

import thunderheadeng.util.APredicate;

class PathFilters$EscapeElevator extends APredicate<PathChange>
{
	private static final long serialVersionUID = 1L;

	private PathFilters$EscapeElevator() {}

	static final PathFilters$EscapeElevator INSTANCE = new PathFilters$EscapeElevator();

	@Override
	public boolean test(final PathChange change) {

		// Every other step kind is rejected, so this predicate only ever accepts TRI_ENTER steps.
		return change.getType() == PathChange$Type.TRI_ENTER && change.edge.isElevatorDoor()
				&& change.tri.node.getElevatorLevel() == null;
	}

	/**
	 * Returning INSTANCE keeps a single instance after deserialization, so identity comparisons
	 * still hold.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}
}
