/*
 * Narrows the goal type so that begin returns an idle goal instance.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * A goal carried out where the occupant stands: waiting, or an immediate change (tags, props,
 * counters, profile).
 */
public interface IIdleGoal extends IGoal, Serializable
{
	@Override
	IIdleGoalInstance begin(KB kb, OccAgent occ);
}
