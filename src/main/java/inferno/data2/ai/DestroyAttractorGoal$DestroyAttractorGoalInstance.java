/*
 * Ends by finding every attractor in the KB that this agent created and whose root id matches one
 * of the goal's attractors. Each match is queued for destruction, and no seek area is returned.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

class DestroyAttractorGoal$DestroyAttractorGoalInstance implements IImmediateGoalInstance{
    private static final long serialVersionUID = 1L;

    public final DestroyAttractorGoal goal;
    final DestroyAttractorGoal owner;
    
    public DestroyAttractorGoal$DestroyAttractorGoalInstance(DestroyAttractorGoal goal, DestroyAttractorGoal iGoal) {
	owner = goal;
	this.goal = iGoal;
    }

    @Override
    public IIdleGoal getGoal() {
	return goal;
    }

    @Override
    public ISeekArea end(KB kb, OccAgent owner) {
	for(AttractorSim a : kb.getAllAttractors(candidate -> {
	    if(candidate.creator == owner) {
		for(AttractorSim selected : goal.attractors) {
		    // A candidate is accepted on its first root-id match with any listed attractor, and
		    // only if this agent created it.
		    if(candidate.getRootId() == selected.getRootId()) {
			return true;
		    }
		}
	    }
	    return false;
	})) {
	    kb.queueDestroyAttractors(a);
	}
	return null;
    }

}
