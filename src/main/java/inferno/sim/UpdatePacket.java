/*
 * Mutable per-move record seeded from an occupant's current state. Later steps can overwrite its
 * public fields with the new position, velocity, steering, crossed or queued doors, elevator data
 * and path-follow status.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.elevator.Elevator;
import inferno.geom.SeekCurve;
import inferno.sim.ai.LostAiCore;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;
import inferno.sim.steering.PathFollow$Status;

/** Simple struct for collecting all the data needed in an update */
public class UpdatePacket implements Serializable {
	static final long serialVersionUID = 1L;

	public UpdatePacket(final Occupant occ) {
		this.loc = new TriPoint(occ.tri, occ.loc);
		// Display location and orientation start equal to the real ones, so they differ only if a
		// later step sets them separately.
		this.displayLoc = this.loc;
		this.vel = occ.vel;
		this.orient = occ.orient;
		this.displayOrient = occ.orient;
		this.isCollidable = occ.isCollidable;
	}

	public boolean locModified = false;
	public TriPoint loc, displayLoc;
	public Vector3d vel, orient, displayOrient;
	public boolean isCollidable;
	public Steer steer;
	public SeekCurve seek = null;
	public OccAgent occHit = null;

	/**
	 * Initial capacity two leaves room for a couple of door crossings per move; the list still
	 * grows if more are added.
	 */
	public List<Pair<ANode, DoorDir>> crossedDoors = new ArrayList<>(2);
	public Pair<ANode, DoorDir> queueDoor = null;

	public DoorDir reenterDir = null;
	public LostAiCore lostAiCore = null;

	public ElevatorInfo elevatorInfo = null;

	public Pair<ANode, DoorDir> targetDoor = null;
	public PathFollow$Status pfStatus = PathFollow.UNKNOWN_STATUS;

	public Map<Elevator, Set<ANode>> tempElevatorRestrictions = null;
}
