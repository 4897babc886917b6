/*
 * Singleton predicate accepting nodes that are elevator doors; readResolve maps deserialized
 * copies back to the one instance, so identity comparisons still hold.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import java.io.ObjectStreamException;

import thunderheadeng.util.APredicate;

class NodeFilters$AcceptAllElevatorDoors extends APredicate<ANode> {
	private static final long serialVersionUID = 1L;
	private NodeFilters$AcceptAllElevatorDoors() {}
	final static NodeFilters$AcceptAllElevatorDoors INSTANCE = new NodeFilters$AcceptAllElevatorDoors();
	@Override public boolean test(ANode node) {
		return node.isElevatorDoor();
	}
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
}
