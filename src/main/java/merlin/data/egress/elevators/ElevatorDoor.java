/*
 * An egress door that is marked as an elevator component. It can be built from full geometry or
 * copied from an existing door, and clone returns this subclass type.
 */
package merlin.data.egress.elevators;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.LineSeg3D;

/**
 * A door of an elevator level, connecting the level's room to a room of the floor.
 */
public class ElevatorDoor extends EgressDoor implements IElevatorComp {

	static final long serialVersionUID = 1L;

	public ElevatorDoor(final String name, final boolean forceAsExit, final IEgressOccupiable comp1, final IEgressOccupiable comp2,
			final LineSeg3D attachedEdge1, final LineSeg3D attachedEdge2, final Point3d[] boundary) {
		super(name, forceAsExit, comp1, comp2, attachedEdge1, attachedEdge2, boundary);
	}

	/**
	 * Creates an elevator door with the name, geometry, state, flow rate and wait time of a door.
	 */
	public ElevatorDoor(final EgressDoor door) {
		// The copy never forces exit status, whatever the source had; the rooms and door geometry
		// come from the source door.
		super(door.getName(), false, door.getRoom1(), door.getRoom2(), door.getDoorGeom());
		// State, flow rate and wait time are set after the superclass constructor runs, so the
		// source's values replace whatever it set.
		setRawState(door.getRawState());
		setFlowrate(door.getFlowrate());
		setWaitTime(door.getWaitTime());
	}

	@Override
	public ElevatorDoor clone() {
		return (ElevatorDoor) super.clone();
	}
}
