/*
 * Static helpers that find the floor tied to a room. For an ordinary room it is the room's Floor
 * ancestor in the hierarchy. For an elevator level the code follows the level's doors to the room
 * on the far side and takes that room's Floor ancestor.
 */
package merlin.data.egress.elevators;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * Helpers for finding the floors that elevator levels serve.
 */
public class ElevatorUtil {

	private ElevatorUtil() {
	}

	/**
	 * Returns the floor of a room: for a room of a floor, the floor that holds it; for an
	 * elevator level, the floor reached through its doors (disabled doors included). Null if there
	 * is none.
	 */
	public static Floor getFloor(final MerlinData data, final EgressRoom room) {
		// This check comes before the null test, so an elevator level is routed on even with null
		// data; the per-door step then returns null.
		if (room instanceof ElevatorRoom) {
			return getFloor(data, (ElevatorRoom)room, true);
		}
		if (data == null || room == null) return null;
		return data.hierarchy.getAncestor(room, Floor.class);
	}

	/**
	 * Returns the floor reached through the doors of an elevator level: the floor of the first room
	 * on the far side of a door that has one.
	 *
	 * @param includeDisabled if false, only enabled doors are followed
	 */
	public static Floor getFloor(final MerlinData data, final ElevatorRoom room, final boolean includeDisabled) {
		for (final ElevatorDoor door : room.getElevatorDoors()) {
			// Disabled doors are skipped only when includeDisabled is false.
			if (!includeDisabled && !door.isEnabled()) continue;
			final Floor floor = getFloor(data, room, door);
			// Doors are tried in list order, and the first door that yields a floor wins.
			if (floor != null) return floor;
		}
		return null;
	}

	/**
	 * Returns the floor of the room on the far side of a door of an elevator level; null if the
	 * door doesn't connect to a room of a floor.
	 */
	public static Floor getFloor(final MerlinData data, final ElevatorRoom room, final ElevatorDoor door) {
		// For a door between level L and room R, this picks R whichever slot holds L; if neither
		// slot is L, room1 is taken.
		final IEgressOccupiable other = door.getRoom1() != room ? door.getRoom1() : door.getRoom2();
		// A door that leads back to the level, to another elevator level or to nothing yields no
		// floor.
		if (other == null || other == room || other instanceof ElevatorRoom || data == null) return null;
		return data.hierarchy.getAncestor(other, Floor.class);
	}
}
