/*
 * Narrows the goal type so that begin returns a seek goal instance, which moves the occupant.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * A goal that moves the occupant somewhere (a room, point, exit, target); it is reached when the
 * occupant arrives.
 */
public interface ISeekGoal extends IGoal, Serializable
{
	@Override
	ISeekGoalInstance begin(KB kb, OccAgent occ);
}
