package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.util.Collection;
import java.util.concurrent.Future;

/**
 * A global target represents the current long-term goal for an agent.
 */
public interface IGlobalTarget {
	  /** Possible return value for {@link #update(KB, OccAgent)}: node-specific target changed */
	  public static final int CHANGE_NODE = 1;
	  /** Possible return value for {@link #update(KB, OccAgent)}: location/node target has changed value */
	  public static final int CHANGE_LOCATION = 2;
	  
	  /** If this method returns true, the target may be relied on to remain unchanged through time.  In this case, certain 
	   * cached results may be retained across {@link #update} calls.
	   */
	  public boolean isStatic(KB kb);

	  /** Update representation of global target */
	  public int update(KB kb, OccAgent a);
	  
	  /** Generate set of local targets that are potentially valid given that the present node for this target is 
	   * {@code currentNode}.
	   */
	  public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent a, ANode currentNode);
	  
	  /** Returns true if the local target {@code t} is returned by {@link #getLocalTargets(KB, OccAgent, ANode)}. */
	  public boolean isLocalTarget(ILocalTarget t);
	  
	  /** Estimate shortest path from a malleable goal (supplied as a local target) and this goal.  This goal is <b>not</b>
	   * allowed to be one of the malleable points. */
	  public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent a, LocalDoorTarget t, ANode targetDoor);
	  
	  /** Invalidate any cached data */
	  public void invalidate();
}
