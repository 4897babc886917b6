/*
 * Immediate goals are reached at once, cannot be interrupted, ignore door crossings and keep the
 * agent's current velocity.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;

public interface IImmediateGoalInstance extends IIdleGoalInstance
{
	@Override
	default ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
	{
		return new MaintainVel();
	}

	@Override
	default boolean canInterrupt(KB kb, OccAgent agent)
	{
		return false;
	}

	@Override
	default boolean isReached(KB kb, OccAgent agent)
	{
		return true;
	}

	@Override
	default double getEndTime(KB kb)
	{
		// Ending at the current sim time means the idle status ends now, unless that time is not
		// finite.
		return kb.getCurrentSimTime();
	}

	@Override
	default void doorCrossed(OccAgent agent, DoorQueue queue)
	{
	}
}
