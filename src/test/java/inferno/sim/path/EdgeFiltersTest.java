package inferno.sim.path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import common.data.ElevatorType;
import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.sim.DoorQueue;

/**
 * An elevator with a level on two floors, each reached from its hall through a door: an occupant
 * restricted to the elevator's door on floor 0 (the one it waited at) may not plan through its door
 * on floor 1 while the elevator is not going there.
 */
class EdgeFiltersTest {
    @Test
    void elevatorRestrictionRejectsTheDoorOfAnotherFloor() {
        ANode car = new ANode("car", "car");
        Elevator elevator = new Elevator("E", ElevatorType.EVAC, car, 0, 0, 1, 1, car, 1, false, null);
        WingedEdge door0 = elevatorDoor(elevator, 0);
        WingedEdge door1 = elevatorDoor(elevator, 1);

        Predicate<WingedEdge> filter = EdgeFilters.restrictElevatorUseToFloor(Map.of(elevator, Set.of(door0.getDoorNode())));
        assertTrue(filter.test(door0));
        assertFalse(filter.test(door1));
    }

    private static WingedEdge elevatorDoor(Elevator elevator, int level) {
        ANode pickup = new ANode("pickup" + level, "pickup" + level);
        elevator.addLevel(new ElevatorLevel(level, pickup, 0, 0, 0, true));
        ANode door = new ANode("door" + level, "door" + level);
        door.doorQueue = new DoorQueue(null, door, new ANode("hall" + level, "hall" + level), pickup, null, 1, null);
        return new WingedEdge(level, new EdgeData(door, EdgeData.EDGE_DOOR), null, null, null);
    }
}
