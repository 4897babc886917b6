/*
 * Seek-goal instance that walks an agent to one of a list of occupant targets, using the distance
 * and priority preferences of its goal. generateSteeringBehavior must run before getSeekArea,
 * getIdleInfo or update, because those methods read the steering it creates. update records the
 * current target while the steering is idling. That record, or belonging to a group of more than
 * one, marks the goal reached. end, getSeekArea and interrupt return a seek area built from the
 * same preferences and targets.
 */
package inferno.data2.ai;

import inferno.data2.OccTarget;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.OccTargetsSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.OccTargetSteeringBehavior;

import java.io.Serializable;
import java.util.List;

import thunderheadeng.util.Pair;

public class OccTargetGoal$Instance implements ISeekGoalInstance, Serializable
{
	static final long serialVersionUID = 1L;
	
	private final OccTargetGoal d_goal;
	private final List<OccTarget> d_targets;
	/**
	 * Created only once per instance, in generateSteeringBehavior, and that method's assert
	 * enforces this.
	 */
	private OccTargetSteeringBehavior d_steering;
	/**
	 * Set by update to the steering's current target while the steering is idling. A null value
	 * means the agent has not yet arrived.
	 */
	private OccTarget d_reachedLoc;
	
	// Transient fields
	private transient IProgressNote d_prevProgress;
	
	public OccTargetGoal$Instance (KB kb, OccTargetGoal goal, List<OccTarget> targets)
	{
		d_goal = goal;
		d_targets = targets;
	}

	@Override
	public ISeekGoal getGoal()
		{ return d_goal; }

	@Override
	public ISteeringBehavior generateSteeringBehavior (KB kb, OccAgent agent)
	{
		assert d_steering == null;
		d_steering = new OccTargetSteeringBehavior(kb, agent, d_goal.distPref, d_goal.priorityPref, d_targets, IdleParams.DEFAULT, IdleParams.DEFAULT);
		return d_steering;
	}

	private static boolean isInGroup (KB kb, OccAgent agent)
	{
		// Only a group with more than one member counts, so a lone agent in a group of size one
		// must still reach a target.
		return agent.getGroup().filter((og) -> og.getCurrentSize() > 1).isPresent();
	}
	
	@Override
	public boolean isReached (KB kb, OccAgent agent)
		{ return d_reachedLoc != null || isInGroup(kb, agent); }

	protected OccTargetsSeekArea asSeekArea()
		{ return new OccTargetsSeekArea(d_goal.distPref, d_goal.priorityPref, d_targets, 0); }
	
	@Override
	public ISeekArea end (KB kb, OccAgent agent)
	{
		// Ending before arrival returns no seek area.
		if (d_reachedLoc == null)
			return null;
		return asSeekArea();
	}

	@Override
	public ISeekArea getSeekArea (KB kb, OccAgent agent)
	{
		OccTarget tp = d_steering.getCurrentTarget();
		if (tp != null) return asSeekArea();
		return null;
	}

	@Override
	public IGoalInstance.IdleInfo getIdleInfo (KB kb, OccAgent agent)
	{
		OccTarget tp = d_steering.getCurrentTarget();
		// While a target is chosen, no idle info is given. With no target, the status is reported
		// as unknown.
		if (tp != null) return null;
		return IGoalInstance.unknownIdleStatus();
	}
		
	@Override
	public ISeekArea update (KB kb, OccAgent agent)
	{
		if (d_steering.getState() == OccTargetSteeringBehavior.State.IDLING)
			d_reachedLoc = d_steering.getCurrentTarget();
		return null;
	}

	@Override
	public void doorCrossed (OccAgent agent, DoorQueue queue)
	{}

	@Override
	public IProgressNote getProgress (KB kb, OccAgent agent)
	{
		d_prevProgress = GoalUtil.getSeekProgress(kb, agent, d_prevProgress);
		return d_prevProgress;
	}
	
	@Override
	public boolean isAlwaysTerminal()
		{ return false; }
	
	@Override
	public boolean canInterrupt (KB kb, OccAgent agent)
		{ return true; }

	@Override
	public Pair<ISeekArea, Serializable> interrupt (KB kb, OccAgent agent)
		{ return new Pair<ISeekArea, Serializable>(asSeekArea(), null); }
}
