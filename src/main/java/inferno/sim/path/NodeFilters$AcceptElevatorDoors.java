/*
 * Predicate accepting elevator-door nodes whose connected elevator passes the given elevator
 * predicate; equality and hashing follow that predicate.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.elevator.Elevator;

import java.util.function.Predicate;

import thunderheadeng.util.APredicate;

class NodeFilters$AcceptElevatorDoors extends APredicate<ANode> {
	private static final long serialVersionUID = 1L;
	public final Predicate<Elevator> elevators;
	public NodeFilters$AcceptElevatorDoors(Predicate<Elevator> elevators) { this.elevators = elevators; }
	@Override public int hashCode() { return 0x00AF9832 ^ elevators.hashCode(); }
	@Override public boolean equals(Object obj) {
		if (obj==this) return true;
		// The exact class match keeps it unequal to the elevator filter that shares its hash
		// constant.
		if (obj==null || !(getClass().equals(obj.getClass()))) return false;
		NodeFilters$AcceptElevatorDoors pred = (NodeFilters$AcceptElevatorDoors) obj;
		return pred.elevators.equals(elevators);
	}
	@Override public boolean test(ANode node) {
		// A door with no connected elevator level yields an empty Optional and is rejected.
		return node.isElevatorDoor() && node.getConnectedElevatorLevel().map(lvl -> elevators.test(lvl.getElevator())).orElse(false);
	}
}
