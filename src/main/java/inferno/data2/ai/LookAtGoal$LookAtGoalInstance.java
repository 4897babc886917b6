/*
 * Immediate goal instance that points the occupant's look-at at a target taken from its goal's
 * supplier: preMove resolves the target and update copies it, with the supplier, onto the
 * occupant.
 */
package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;

class LookAtGoal$LookAtGoalInstance implements IImmediateGoalInstance
{
	private static final long serialVersionUID = 1L;
	public final LookAtGoal goal;
	/**
	 * Null until preMove runs, and also null when the supplier yields nothing.
	 */
	private ITpSource d_target;
	
	public LookAtGoal$LookAtGoalInstance (LookAtGoal goal)
		{ this.goal = goal; }

	@Override
	public IIdleGoal getGoal ()
		{ return goal; }

	// The target is resolved before movement and applied to the occupant in update()
	@Override
	public void preMove (KB kb, OccAgent agent, double dt)
	{
		d_target = goal.targetSupplier.get(kb, agent);
	}
	
	@Override
	public ISeekArea update (KB kb, OccAgent agent)
	{
		Occupant occ = agent.getOcc();
		if (d_target != null)
		{
			occ.lookAtSupplier = goal.targetSupplier;
			occ.lookAtSource = d_target;
		}
		else
		{
			occ.lookAtSupplier = null;
			occ.lookAtSource = null;
		}
		return null;
	}
}
