/*
 * Stateless immediate idle goal whose begin() creates an instance that clears the occupant's
 * look-at target. All instances compare equal, and the constant hash code is consistent with that.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

public class LookAheadGoal implements IIdleGoal, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public int hashCode()
		{ return -1240818339; }
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof LookAheadGoal)
			return true;
		return false;
	}
	
	@Override
	public boolean isImmediate()
		{ return true; }
	
	@Override
	public IIdleGoalInstance begin (KB kb, OccAgent agent)
		{ return new LookAheadGoal$LookAheadGoalInstance(this); }
}
