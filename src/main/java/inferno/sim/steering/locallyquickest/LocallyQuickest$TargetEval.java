package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.Collections;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Per-target evaluation state. Cloned each round; the clone is shallow, so tailDist is shared.
 */
public class LocallyQuickest$TargetEval implements Serializable,Cloneable
{
  private static final long serialVersionUID=1L;

  /** The time I should reset the delay estimate on the door in the local target. */
  public double tFlowrateReset;
  /** Time this data was last evaluated.*/
  public double tLastEvaluated;
  /** Last known queue delay estimate for this local target. */
  public double queueTimeLastKnown;
  /** The path length from the last full evaluation.*/
  public double pathLenLastKnown;
  /** The current estimate of distance */
  public double pathLenEst;
  /** The tail from the local target to the goal */
  public Estimate.PointToGoalDist tailDist;
  /**
   * Cleared only when setPathLength receives a tail that is a different object.
   */
  private Double tailTime=null;

  /**
   * NaN lengths mark it uninitialized, and -infinity means it was never evaluated.
   */
  public LocallyQuickest$TargetEval(double fTimeSinceLastUpdate)
  {
    this(fTimeSinceLastUpdate,Double.NEGATIVE_INFINITY, 0, Double.NaN,Double.NaN,irrelevantTailDist());
  }
  public LocallyQuickest$TargetEval(double fFlowrateReset,double fTLastUpdate,
      double fQueueTime,double fLenLastKnown,double fLenEst,Estimate.PointToGoalDist fTailDist)
  {
    this.tFlowrateReset=fFlowrateReset;
    this.tLastEvaluated=fTLastUpdate;
    this.queueTimeLastKnown=fQueueTime;
    this.pathLenLastKnown=fLenLastKnown;
    this.pathLenEst=fLenEst;
    this.tailDist=fTailDist;
  }
  
  /**
   * A fresh object on every call, so setPathLength always treats it as a tail change.
   */
  public static Estimate.PointToGoalDist irrelevantTailDist()
  {
    return new Estimate.PointToGoalDist(null, 0.5, 0, 0, null, null, new TriPoint[]{}, Collections.EMPTY_LIST);
  }
  
  public static Estimate.PointToGoalDist infiniteTailDist()
  {
    return new Estimate.PointToGoalDist(null, 0.5, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, null, null,
        new TriPoint[]{}, Collections.EMPTY_LIST);
  }

  @Override
  protected LocallyQuickest$TargetEval clone()
  {
    try
    {
      return (LocallyQuickest$TargetEval) super.clone();
    }
    catch(CloneNotSupportedException ex)
    {
      assert false;
      return null;
    }
  }

  public boolean isInitialized(){return !Double.isNaN(pathLenEst);} 

  public void setPathLength(double pathDist,Estimate.PointToGoalDist tailDist)
  {
    this.pathLenLastKnown=pathDist;
    this.pathLenEst=pathDist;
    if(this.tailDist!=tailDist)
    {
      this.tailDist=tailDist;
      tailTime=null;
    }
  }
  


  public double getTailDist()
  {
    return tailDist.dist;
  }
  
  /** Returns the tail time, computing it on first use.  Assumes tailDist won't change without announcement.
   * 
   * @param kb the Knowledge Base
   * @param agent the agent for which this tail is being calculated
   * @return The amount of time that will be needed to traverse the tail from the given agent.
   */
  public double getTailTime(KB kb,OccAgent agent)
  {
    // Door wait times are read when first computed and cached afterwards.
    if(tailTime==null)
    {
      double tail=LocallyQuickest.convertTailPathToTime(agent.getOcc(),this.tailDist.path);
      
      //Add in any door delay for doors in the tail.
      for(Pair<ANode,DoorDir> door : tailDist.usedDoors)
        tail+=door.v1.doorQueue.getWaitTime(kb,door.v2,agent);
      
      tailTime=tail;
    }
    return tailTime;
  }



  public boolean hasPath()
  {
    return !Double.isInfinite(pathLenEst);
  }

  public boolean isLenEstExact()
  {
    // Exact when the estimate is within 1 mm of the last full length.
    return this.isInitialized() && theUtil.eq(pathLenEst, this.pathLenLastKnown,0.001);
  }

  public void updatePathLenEst(double estDistToTarget,double fDistTraveledSinceLastEstUpdate)
  {
    // For example, an estimate of 10, 3 travelled and a naive distance of 8 give max(8, 7) = 8.
    // Uninitialized evals take the naive distance, and infinite ones stay infinite.
    if(!isInitialized())
      this.pathLenEst=estDistToTarget;
    else if(hasPath())
    {
      double pathDist=this.pathLenEst-fDistTraveledSinceLastEstUpdate;
      pathDist=Math.max(estDistToTarget, pathDist);
      this.pathLenEst=pathDist;
    }
  }
}
