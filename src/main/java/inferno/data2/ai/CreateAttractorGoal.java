/*
 * Immediate idle goal that holds the attractors to spawn, how to place them, and an optional fixed
 * location. Its begin method wraps it in an instance that queues the attractors when it ends.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 
 * 
 * A short-lived goal which causes the occupant to create new attractors.
 *
 */
public class CreateAttractorGoal implements IIdleGoal, Serializable{
    private static final long serialVersionUID = 1L;
        
    public final List<AttractorSim> attractors;
    public final CreateAttractorGoal$LocationMode locationMode;
    /**
     * Only the FIXED_LOCATION case reads this, and null is handled by the Objects calls in
     * hashCode and equals.
     */
    public final TriPoint fixedLocation;
    
    public CreateAttractorGoal(List<AttractorSim> attractors, CreateAttractorGoal$LocationMode locationMode, TriPoint fixedLocation) {
	this.attractors = attractors;
	this.locationMode = locationMode;
	this.fixedLocation = fixedLocation;
    }
    
    
    @Override
    public int hashCode() {
	// The attractor list is hashed and compared through GoalUtil's set helpers rather than the
	// list's own methods, which keeps hashCode consistent with equals.
	return 1489255260 + GoalUtil.setHashCode(attractors) 
		+ locationMode.hashCode() + Objects.hashCode(fixedLocation);
    }

    @Override
    public boolean equals(Object obj) {
	if(obj == this) {return true;}
	if(!(obj instanceof CreateAttractorGoal)) {return false;}
	final CreateAttractorGoal other = (CreateAttractorGoal)obj;
	return locationMode == other.locationMode 
		&& Objects.equals(fixedLocation, other.fixedLocation)
		&& GoalUtil.setsEqual(attractors, other.attractors);
    }


    @Override
    public boolean isImmediate() {
	return true;
    }


    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent owner) {
	return new CreateAttractorGoal$CreateAttractorGoalInstance(this, this);
    }
}
