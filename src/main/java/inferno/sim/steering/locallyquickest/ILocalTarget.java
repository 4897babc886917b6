package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * A local target is a subordinate goal created in order to reach a global target.  Note that simulation state is provided to this
 * interface rather than cached.
 */
public interface ILocalTarget {
	/** Calculate local path to satisfy this target.
	 * 
	 * @param globalTarget Corresponding global target that this local target was derived from.
	 * @param globalDist Naive distance to global target. */
	public LocallyQuickest$LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> globalFilter, IGlobalTarget globalTarget, Estimate.DoorToGoalValue globalDist);
	
	/** Return true if this target can be reached under the given filter. */
	public boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> globalFilter);
	
	/** Get vector from {@code node} that need not be accurate. */
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode node);
	
	/** Return local queue time estimate. */
	public double getLocalDelayEstimate(KB kb, OccAgent agent, LocalTimeEstimate localTime, double localDistance, double travelTime, Estimate.DoorToGoalValue globalDist, DoubleSupplier maxQueueDelay);
	
	/** Return local travel time estimate. */
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate localTime, double localDistance);
}
