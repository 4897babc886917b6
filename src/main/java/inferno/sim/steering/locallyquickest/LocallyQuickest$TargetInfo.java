/*
 * Stores what the planner knows about one local target: its tail estimate to the global target,
 * its latest eval, and which other local targets lie on each tail point's route. The planner fills
 * the tail-target map after filtering valid targets. It reads that map to add tail queue times and
 * to widen the set of targets it tests.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.DoorDir;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Holds the tail information from a local target to the global target.
 */
public class LocallyQuickest$TargetInfo implements Serializable
{
  private static final long serialVersionUID=1L;
  public final ILocalTarget ltarget;
  public final IGlobalTarget target;
  public final Estimate.DoorToGoalValue tailInfo;
  public LocallyQuickest$TargetEval eval;
  /** Maps from any point which may be in this local target's tail to the local targets
   * on the tails.*/
  private Map<Estimate.PointToGoalDist,Collection<ILocalTarget>> pLocalTailTargets;
  public LocallyQuickest$TargetInfo(ILocalTarget fLtarget,IGlobalTarget fTarget,Estimate.DoorToGoalValue fTailInfo)
  {
    this.ltarget=fLtarget;
    this.target=fTarget;
    this.tailInfo=fTailInfo;
    // The eval starts uninitialized, with a NaN path length, until the planner sets it.
    this.eval=new LocallyQuickest$TargetEval(0);
    this.pLocalTailTargets=Collections.emptyMap();
  }
  public DoorDir getNaturalDir(Estimate.PointToGoalDist doorPos)
  {
    return tailInfo.getNaturalDir(doorPos);
  }
  public Collection<ILocalTarget> getLocalTailTargets(Estimate.PointToGoalDist dist)
  {
    return pLocalTailTargets.getOrDefault(dist,Collections.EMPTY_LIST);
  }
  public void addLocalTailTargets(Estimate.PointToGoalDist toAdd,Collection<ILocalTarget> data)
  {
    // The initial empty map is immutable, so a HashMap replaces it on the first add. Later adds
    // append to the list, and duplicates are kept.
    if(pLocalTailTargets.isEmpty())
      pLocalTailTargets=new HashMap<>();
    
    if(!pLocalTailTargets.containsKey(toAdd))
      pLocalTailTargets.put(toAdd,new ArrayList<>());
    pLocalTailTargets.get(toAdd).addAll(data);
  }
}
