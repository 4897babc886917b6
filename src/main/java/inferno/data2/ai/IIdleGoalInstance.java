/*
 * Defaults for idle goals: idle status comes from getEndTime, no seek area is given and progress
 * is always reported. Because getIdleInfo here never returns null, the inherited isSeeking is
 * false unless overridden, so end returns null.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

public interface IIdleGoalInstance extends IGoalInstance, Serializable
{
	long serialVersionUID = 1L;

	@Override
	IIdleGoal getGoal();

	@Override
	ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent);

	@Override
	default ISeekArea end(KB kb, OccAgent agent)
	{
		if(!isSeeking(kb, agent))
			// Not seeking means the goal is idle, so there is no end area.
			return null;
		return IGoalInstance.getCurrentAreaAsRoom(kb, agent);
	}

	@Override
	default IdleInfo getIdleInfo(KB kb, OccAgent agent)
	{
		// A finite end time such as 12.5 gives idle status ending at 12.5; infinity or NaN gives
		// the shared unknown status.
		double endTime = getEndTime(kb);
		if(Double.isFinite(endTime))
			return IGoalInstance.idleStatus(endTime);
		else
			return IGoalInstance.unknownIdleStatus();
	}

	@Override
	default ISeekArea getSeekArea(KB kb, OccAgent agent)
	{
		return null;
	}

	@Override
	default IProgressNote getProgress(KB kb, OccAgent agent)
	{
		return IProgressNote.PROGRESSING;
	}

	double getEndTime(KB kb);
}
