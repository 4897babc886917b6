/*
 * Seek-goal instance that navigates an agent to its goal's point source, within the goal's radius.
 * Steering uses either a shortest-path planner or a locally quickest planner that weighs queue
 * sizes, chosen by the goal's flag. The seek area is rebuilt from the goal on each call, and end
 * returns that area.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate$QueueSizes;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

public class PointGoal$Instance implements ISeekGoalInstance
{
	private static final long serialVersionUID = 1L;
	private PointGoal pointGoal;
	
	// Transient fields:
	private transient IProgressNote d_progress;
	
	public PointGoal$Instance (PointGoal goal)
		{ pointGoal = goal; }

	@Override
	public PointGoal getGoal()
		{ return pointGoal; }
	
	@Override
	public ISteeringBehavior generateSteeringBehavior (KB kb, OccAgent agent)
	{
		IPathPlanner planner;
		// The flag defaults to false, so the locally quickest planner is used unless the
		// three-argument PointGoal constructor set it to true.
		if (pointGoal.useShortestPlanner == true) {
			PathGen.PointGoal g = new PathGen.PointGoal(pointGoal.ptSrc);
			planner = new Shortest(g, false);
		}
		else {
		planner = new LocallyQuickest(agent, new LocalTimeEstimate$QueueSizes(), new PointTarget(pointGoal.ptSrc));
		}
		return SteerUtil.newSeekSteer(kb, agent, planner);
	}
	
	@Override
	public ISeekArea end (KB kb, OccAgent agent)
		{ return getSeekArea(kb, agent); }

	@Override
	public ISeekArea getSeekArea (KB kb, OccAgent agent)
		{ return new PointSeekArea(pointGoal.ptSrc, pointGoal.radius, 0); }

	@Override
	public boolean isReached (KB kb, OccAgent agent)
	{
		// Being inside the radius is not enough: the straight path from the agent to the point
		// must also be unobstructed. An agent within range but behind a wall has therefore not
		// arrived.
		if (getSeekArea(kb, agent).contains(kb, agent.getLoc()))
			return !kb.getMesh().isPathObstructed(agent.getLoc(), pointGoal.ptSrc.getTriPoint(), 0, EdgeFilters.acceptAll());
		return false;
	}
	
	@Override
	public void doorCrossed (OccAgent agent, DoorQueue queue)
	{}
	
	@Override
	public IProgressNote getProgress (KB kb, OccAgent agent)
	{
		d_progress = GoalUtil.getSeekProgress(kb, agent, d_progress);
		return d_progress;
	}
	
	@Override
	public boolean canInterrupt (KB kb, OccAgent agent)
		{ return true; }
}
