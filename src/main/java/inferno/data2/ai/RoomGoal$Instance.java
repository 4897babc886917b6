/*
 * Per-occupant instance of a RoomGoal: the agent seeks any of the goal's rooms, is done once its
 * current node is one of them, and always allows interruption. Its only state is the last progress
 * note, which getProgress passes back into GoalUtil so each check is compared with the one before.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;

public class RoomGoal$Instance implements ISeekGoalInstance, Serializable {
	private static final long serialVersionUID = 1L;

	final private RoomGoal d_goal;
	private transient IProgressNote d_progress;

	public RoomGoal$Instance(RoomGoal goal) {
		super();
		d_goal = goal;
	}

	// - Overrides ...................................................................

	@Override
	public RoomGoal getGoal() {
		return d_goal;
	}

	@Override
	public boolean isReached(KB ibos, OccAgent agent) {
		// Done as soon as the occupant's current node is contained in the goal's room collection.
		return d_goal.d_rooms.contains(agent.getOcc().curNode);
	}

	@Override
	public void doorCrossed(OccAgent agent, DoorQueue dq) {
		// Nothing to do.
	}

	@Override
	public ISeekArea end(KB ibos, OccAgent agent) {
		// Ending and seeking give the same area, built from the whole room collection.
		return new RoomSeekArea(d_goal.d_rooms);
	}

	@Override
	public ISeekArea getSeekArea(KB ibos, OccAgent agent) {
		return new RoomSeekArea(d_goal.d_rooms);
	}

	@Override
	public IProgressNote getProgress(KB ibos, OccAgent agent) {
		d_progress = GoalUtil.getSeekProgress(ibos, agent, d_progress);
		return d_progress;
	}

	@Override
	public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
		// A new planner is built on each call, targeting all goal rooms.
		return SteerUtil.newSeekSteer(kb, agent, d_goal.getPathPlanner(kb, agent));
	}

	@Override
	public boolean canInterrupt(KB kb, OccAgent agent) {
		return true;
	}
}
