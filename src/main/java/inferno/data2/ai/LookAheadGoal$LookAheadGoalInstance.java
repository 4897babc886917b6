/*
 * Immediate goal instance that clears the occupant's look-at target and supplier on every update,
 * so the occupant stops facing any source. It keeps no state and never returns a seek area.
 */
package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

class LookAheadGoal$LookAheadGoalInstance implements IImmediateGoalInstance
{
	private static final long serialVersionUID = 1L;
	public final LookAheadGoal goal;
	
	public LookAheadGoal$LookAheadGoalInstance (LookAheadGoal goal)
		{ this.goal = goal; }

	@Override
	public IIdleGoal getGoal ()
		{ return goal; }

	@Override
	public ISeekArea update (KB kb, OccAgent agent)
	{
		Occupant occ = agent.getOcc();
		occ.lookAtSource = null;
		occ.lookAtSupplier = null;
		return null;
	}
}
