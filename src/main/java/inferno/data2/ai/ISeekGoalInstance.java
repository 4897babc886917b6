/*
 * Seek goals report null idle info, so the inherited isSeeking default treats them as seeking.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

public interface ISeekGoalInstance extends IGoalInstance, Serializable
{
	long serialVersionUID = 1L;

	@Override
	ISeekGoal getGoal();

	@Override
	default IdleInfo getIdleInfo(KB kb, OccAgent agent)
	{
		return null;
	}
}
