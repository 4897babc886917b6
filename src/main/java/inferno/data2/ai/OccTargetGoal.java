package inferno.data2.ai;

import inferno.data2.OccTarget;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A utility goal to navigate to any of a set of target locs. Between possible locations,
 * the agent picks one according to the {@link OccTargetGoal$PriorityPref priority preference}
 * possibly with nearness also considered.
 * 
 * <p>The target locations may be left unspecified to indicate this goal should use the
 * full set of {@link OccTarget}s defined in the current KB instance.
 */
public class OccTargetGoal implements ISeekGoal, Serializable
{
	static final long serialVersionUID = 1L;
	
	public final Collection<OccTarget> targets;
	public final OccTargetGoal$DistancePref distPref;
	public final OccTargetGoal$PriorityPref priorityPref;

	/**
	 * Built lazily by getLocs. It is transient, so it is rebuilt after deserialization instead of
	 * being stored.
	 */
	private transient List<OccTarget> d_targets;
	
	public OccTargetGoal (Collection<OccTarget> targets, OccTargetGoal$DistancePref distPref, OccTargetGoal$PriorityPref priorityPref)
	{
		this.targets = targets;
		this.distPref = distPref;
		this.priorityPref = priorityPref;
	}

	@Override
	public int hashCode()
		{ return 0x742398 ^ Objects.hash(GoalUtil.setHashCode(targets), distPref, priorityPref); }
	
	@Override
	public boolean equals (Object o)
	{
		return (o == this || (o instanceof OccTargetGoal &&
				GoalUtil.setsEqual(targets, ((OccTargetGoal) o).targets) &&
				((OccTargetGoal) o).distPref == distPref &&
				((OccTargetGoal) o).priorityPref == priorityPref));
	}
		
	@Override
	public boolean isImmediate()
		{ return false; }

	@Override
	public ISeekGoalInstance begin (KB kb, OccAgent agent)
		{ return new OccTargetGoal$Instance(kb, this, getLocs(kb)); }

	/**
	 * Synchronized because every instance begun from this goal shares the cache. An empty targets
	 * collection means all targets from kb, in kb's order. Otherwise the list is a copy sorted by
	 * ascending priority. The cache is built once, so later calls ignore a different kb.
	 */
	public synchronized List<OccTarget> getLocs (KB kb)
	{
		if (d_targets == null)
		{
			if (targets.isEmpty()) d_targets = kb.getAllOccTargets();
			else {
				d_targets = new ArrayList<>(targets);
				Collections.sort(d_targets, (t1, t2) -> Double.compare(t1.priority, t2.priority));
			}
			// Either way the resulting list must not be empty.
			assert !d_targets.isEmpty();
		}
		return d_targets;
	}
}
