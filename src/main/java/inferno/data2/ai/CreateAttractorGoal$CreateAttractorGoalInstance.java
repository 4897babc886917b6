/*
 * Carries out a CreateAttractorGoal when its immediate instance ends. Each attractor in the goal
 * is instantiated for the agent at the current sim time and queued on the KB, at a position chosen
 * by the location mode. No seek area is returned.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

class CreateAttractorGoal$CreateAttractorGoalInstance implements IImmediateGoalInstance{
    private static final long serialVersionUID = 1L;

    final CreateAttractorGoal owner;
    public final CreateAttractorGoal goal;

    /**
     * begin passes the same goal as both arguments, so owner and goal refer to one object.
     */
    public CreateAttractorGoal$CreateAttractorGoalInstance(CreateAttractorGoal goal, CreateAttractorGoal ig) {
	owner = goal;
	this.goal = ig;
    }

    @Override
    public IIdleGoal getGoal() {
	return goal;
    }

    @Override
    public ISeekArea end(KB kb, OccAgent owner) {
	final double time = kb.getCurrentSimTime();
	// The parameter owner shadows the field here, so this.owner is the goal and owner is the
	// agent.
	switch(this.owner.locationMode) {
	case FIXED_LOCATION:
	    for(AttractorSim s : this.owner.attractors) {
		kb.queueCreateAttractor(s.createInstance(owner, this.owner.fixedLocation, false, time));
	    }
	    break;
	case CURRENT_LOCATION:
	    final TriPoint loc = owner.getLoc();
	    for(AttractorSim s : this.owner.attractors) {
		kb.queueCreateAttractor(s.createInstance(owner, loc, false, time));
	    }
	    break;
	case FOLLOW_OCC:
	    // This case differs from CURRENT_LOCATION only in the true flag passed to createInstance.
	    final TriPoint loc2 = owner.getLoc();
	    for(AttractorSim s : this.owner.attractors) {
		kb.queueCreateAttractor(s.createInstance(owner, loc2, true, time));
	    }
	    break;
	}
	return null;
    }
}
