/*
 * Models one elevator level as a room that owns a list of elevator doors. The doors are copied in
 * at construction and exposed only as read-only views. They are reported as children, merged into
 * getDoors, and deep-cloned with the room, so each cloned level has its own door objects.
 * Deserialization replaces a missing door list with an empty one.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The room of one elevator level (the car at that level). Its doors belong to it: they are its
 * children and are created, cloned and removed with it.
 */
public class ElevatorRoom extends EgressRoom implements IElevatorComp {

	static final long serialVersionUID = 1L;

	private List<ElevatorDoor> d_doors;

	public ElevatorRoom(final String name, final Model geometry, final List<ElevatorDoor> doors) {
		super(name, geometry);
		// The caller's list is copied, so later changes to it do not alter this level's doors.
		d_doors = new ArrayList<>(doors);
	}

	/**
	 * Creates an elevator level with the name and a copy of the geometry of a room.
	 */
	public ElevatorRoom(final EgressRoom room, final List<ElevatorDoor> doors) {
		// The model is cloned, so the new level and the source room never share geometry.
		this(room.getName(), room.getModel().clone(), doors);
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Streams written without this field leave it null after defaultReadObject; an empty list
		// keeps the other methods from failing on null.
		if (d_doors == null) d_doors = new ArrayList<>();
	}

	/** Returns the doors of this level. */
	public List<ElevatorDoor> getElevatorDoors() {
		return Collections.unmodifiableList(d_doors);
	}

	/**
	 * Returns the connected doors together with the doors of this level, which a newly created or
	 * cloned level holds before its topology is updated.
	 */
	@Override
	public Set<IEgressConnector> getDoors() {
		// The owned doors go in first, followed by the connected doors from the superclass.
		final Set<IEgressConnector> doors = new LinkedIdentityHashSet<>();
		doors.addAll(d_doors);
		doors.addAll(super.getDoors());
		return doors;
	}

	/** The doors are part of this level. */
	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return Collections.unmodifiableList(d_doors);
	}

	/**
	 * Clones the level together with its doors; the clones of the doors are put in data when it
	 * is given.
	 */
	@Override
	public ElevatorRoom clone(final boolean cloneState, final boolean cloneGeom, final Map<IMerlinObj, IMerlinObj> data) {
		final ElevatorRoom room = (ElevatorRoom) super.clone(cloneState, cloneGeom, data);
		// A new list of fresh door clones is built, so the cloned level never holds the original's
		// door objects.
		room.d_doors = new ArrayList<>(d_doors.size());
		for (final ElevatorDoor door : d_doors) {
			final ElevatorDoor copy = door.clone();
			room.d_doors.add(copy);
			// Mapping each original door to its copy lets a caller remap references to these
			// doors.
			if (data != null) data.put(door, copy);
		}
		return room;
	}

	@Override
	public ElevatorRoom clone() {
		// Clones both state and geometry, with no map to record the door copies.
		return clone(true, true, null);
	}
}
