/*
 * Seek goal of any one of a collection of room nodes; begin creates a RoomGoal$Instance, and
 * getPathPlanner builds the LocallyQuickest planner those instances steer with. Equality and hash
 * compare the rooms through GoalUtil's set helpers.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate$QueueSizes;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;

import java.io.Serializable;
import java.util.Collection;

/** Goal to seek any one of the specified room nodes. */
public class RoomGoal implements ISeekGoal, Serializable {
	private static final long serialVersionUID = 3650842319151241671L;

	/** The goal room nodes. */
	final Collection<ANode> d_rooms;

	public RoomGoal(Collection<ANode> rooms) {
		// Null rooms are rejected only when assertions are enabled; the collection is stored as
		// given.
		assert ! rooms.contains(null) : "Room goal list contains null.";
		d_rooms = rooms;
	}

	// - Standard methods............................................................................................................

	@Override
	public int hashCode() {
		// Constant offset plus the GoalUtil set hash of the rooms.
		return -1883596 + GoalUtil.setHashCode(d_rooms);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		else if ( ! (obj instanceof RoomGoal))
			return false;
		else
			return GoalUtil.setsEqual(d_rooms, ((RoomGoal)obj).d_rooms);
	}

	// - Overrides..........................................................................................................................

	@Override
	public boolean isImmediate() {
		return false;
	}
	
	@Override
	public RoomGoal$Instance begin(KB ibos, OccAgent agent) {
		return new RoomGoal$Instance(this);
	}

	/**
	 * Returns the stored collection itself, so changing it changes the goal and its hash.
	 */
	public Collection<ANode> getRooms() {
		return d_rooms;
	}

	public IPathPlanner getPathPlanner(KB kb, OccAgent agent) {
		// The target covers every goal room, so the planner may head for whichever it reaches
		// quickest.
		final RoomTarget target = new RoomTarget(d_rooms);
		return new LocallyQuickest(agent, new LocalTimeEstimate$QueueSizes(), target);
	}
}
