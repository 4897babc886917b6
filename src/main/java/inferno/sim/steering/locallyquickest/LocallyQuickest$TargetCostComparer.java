/*
 * Captures one candidate local target's cost inputs so the planner can rank candidates two at a
 * time. compareTo picks each side's estimate type, passes its queue and travel times to
 * LocalDoorCosts.getCost, and falls back to priority bits and local distance when the costs tie.
 */
package inferno.sim.steering.locallyquickest;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class LocallyQuickest$TargetCostComparer
{
  public final ILocalTarget target;
  /** Distance travelled since the last reset. */
  public final double distTravelled;
  public final LocallyQuickest$LocalTimeEstimateVal localTimeEst;
  public final double localDist;
  public final LocallyQuickest$TargetEval targetEval;
  public final int priority;
  public LocallyQuickest$TargetCostComparer(KB kb,OccAgent agent,ILocalTarget fTarget,int fPriority,double fDistTravelled,
      double fLocalDist,LocallyQuickest$LocalTimeEstimateVal fLocalTime,LocallyQuickest$TargetEval fTargetEval)
  {
    this.target=fTarget;
    this.distTravelled=fDistTravelled;
    this.priority=fPriority;
    this.localTimeEst=fLocalTime;
    this.localDist=fLocalDist;
    this.targetEval=fTargetEval;
  }
  
  public int compareTo(KB kb,OccAgent agent,ILocalTarget currentTarget,LocallyQuickest$TargetCostComparer other)
  {
    LocallyQuickest$AdditionalTimeEstType thisType=LocallyQuickest$LocalTimeEstimateVal.getTimeEstTypeFor(agent, target);
    LocallyQuickest$AdditionalTimeEstType otherType=LocallyQuickest$LocalTimeEstimateVal.getTimeEstTypeFor(agent, other.target);
    
    Pair<Double,Double> thisTimeEst=localTimeEst.getLocalTimeEstimate(thisType);
    Pair<Double,Double> otherTimeEst=other.localTimeEst.getLocalTimeEstimate(otherType);

    double queueTimeA=thisTimeEst.v1;
    double queueTimeB=otherTimeEst.v1;
    
    // The current-target flag is handed to the cost function, so staying on the current target can
    // be costed differently.
    double costA=LocalDoorCosts.getCost(kb, agent,target.equals(currentTarget), distTravelled,
        queueTimeA, thisTimeEst.v2, targetEval);
    double costB=LocalDoorCosts.getCost(kb, agent,other.target.equals(currentTarget), other.distTravelled,
        queueTimeB, otherTimeEst.v2, other.targetEval);
    // Costs within 1e-6 of each other, or both infinite, count as a tie; otherwise the cheaper
    // side returns -1.
    if(!theUtil.eq(costA, costB, 1e-6) && !(Double.isInfinite(costA)&&Double.isInfinite(costB)))
      return costB<costA ? 1 : -1;
    // On a tie, higher priority bits win, then the shorter local distance. This never returns 0:
    // equal entries yield -1.
    return priority<other.priority ? 1 : priority==other.priority && other.localDist<localDist ? 1 : -1;
  }
  @Override
  public String toString()
  {
    return target.toString();
  }
}
