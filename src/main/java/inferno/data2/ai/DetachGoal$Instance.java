/*
 * Immediate instance for a DetachGoal. It counts as reached when the agent has no
 * assisted-evacuation client module, or when that module reports itself unoccupied.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

public class DetachGoal$Instance implements IImmediateGoalInstance{
	static final long serialVersionUID = 1L;

	private final DetachGoal detachGoal;

	public DetachGoal$Instance(DetachGoal detachGoal) {
		this.detachGoal = detachGoal;
	}

	@Override
	public IIdleGoal getGoal() {
		return detachGoal;
	}
	
	@Override
	public boolean isReached(KB kb, OccAgent actor) {
		if(actor.getAssistedEvacClientModule().isPresent()){
			return actor.getAssistedEvacClientModule().get().isUnoccupied();
		}
		return true;
	}
}
