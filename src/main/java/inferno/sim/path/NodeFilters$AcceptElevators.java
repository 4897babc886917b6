/*
 * Predicate accepting nodes on an elevator level whose elevator passes the given predicate; two
 * instances are equal when their predicates are.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.elevator.Elevator;

import java.util.function.Predicate;

import thunderheadeng.util.APredicate;

class NodeFilters$AcceptElevators extends APredicate<ANode> {
	private static final long serialVersionUID = 1L;
	public final Predicate<Elevator> elevators;
	public NodeFilters$AcceptElevators(Predicate<Elevator> elevators) { this.elevators = elevators; }
	/**
	 * Same constant as the door filter; equals still separates the two by class.
	 */
	@Override public int hashCode() { return 0x00AF9832 ^ elevators.hashCode(); }
	@Override public boolean equals(Object obj) {
		if (obj==this) return true;
		if (obj==null || !(getClass().equals(obj.getClass()))) return false;
		NodeFilters$AcceptElevators pred = (NodeFilters$AcceptElevators) obj;
		return pred.elevators.equals(elevators);
	}
	@Override public boolean test(ANode node) {
		// Nodes without an elevator level are rejected before the predicate is consulted.
		return node.getElevatorLevel() != null && elevators.test(node.getElevatorLevel().getElevator());
	}
}
