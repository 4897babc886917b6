/*
 * Factory for node predicates about elevators, returning the shared singletons when the elevator
 * predicate is found to accept everything.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.elevator.Elevator;

import java.util.function.Predicate;

import thunderheadeng.util.Predicates;

public class NodeFilters extends Predicates
{
	
	public static Predicate<ANode> rejectElevators() {
		return NodeFilters$RejectElevators.INSTANCE;
	}
	
	/**
	 * Unlike the no-argument form, this also rejects nodes with no elevator level, since the
	 * accepting filter requires one.
	 */
	public static Predicate<ANode> rejectElevators(Predicate<Elevator> elevators) {
		return acceptElevators(elevators.negate());
	}
	
	public static Predicate<ANode> acceptElevators() {
		return NodeFilters$AcceptAllElevators.INSTANCE;
	}
	
	public static Predicate<ANode> acceptElevators(Predicate<Elevator> elevators) {
		// alwaysTrue comes from the inherited Predicates helpers.
		return alwaysTrue(elevators) ? acceptElevators() : new NodeFilters$AcceptElevators(elevators);
	}
	
	public static Predicate<ANode> acceptElevatorDoors(Predicate<Elevator> elevators) {
		return alwaysTrue(elevators) ? acceptElevatorDoors() : new NodeFilters$AcceptElevatorDoors(elevators);
	}
	
	public static Predicate<ANode> acceptElevatorDoors() {
		return NodeFilters$AcceptAllElevatorDoors.INSTANCE;
	}
	
}
