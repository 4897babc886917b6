/*
 * Immediate idle goal that names the attractors whose instances, created by the occupant, should
 * be destroyed. Its begin method returns an instance that does the removal when it ends.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * 
 * Goal that immediately destroys the attractors this occupant created from
 * the given attractors.
 * 
 */
public class DestroyAttractorGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public final List<AttractorSim> attractors;

    public DestroyAttractorGoal(List<AttractorSim> attractors) {
	this.attractors = attractors;
    }

    @Override
    public int hashCode() {
	// Hashing and equality both run the attractor list through GoalUtil's set helpers, so the two
	// stay consistent.
	return -62162562 + GoalUtil.setHashCode(attractors);
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == this) {
	    return true;
	}
	if (!(obj instanceof DestroyAttractorGoal)) {
	    return false;
	}
	DestroyAttractorGoal goal = (DestroyAttractorGoal) obj;
	return GoalUtil.setsEqual(attractors, goal.attractors);
    }

    @Override
    public boolean isImmediate() {
	return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent owner) {
	// The same goal is passed as both constructor arguments.
	return new DestroyAttractorGoal$DestroyAttractorGoalInstance(this, this);
    }
}
