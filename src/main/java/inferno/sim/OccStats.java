/*
 * Reports per-agent measurements and summary statistics over every agent the KB has ever held.
 * Per-agent getters read start, finish and distance from the agent's Occupant, or from the
 * PerAgentData timings and per-attractor and per-target maps stored with each agent. Each stats
 * method passes such a getter to QuantityStats.getStats. That method drops NaN and infinite values
 * and returns the count, min, max, mean, population standard deviation and the agents holding the
 * extreme values.
 */
package inferno.sim;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Tag;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import thunderheadeng.util.Pair;
import inferno.data2.Tag$Info;

public class OccStats implements Serializable
{
 private static final long serialVersionUID=1L;
 
 public Collection<OccAgent> getAllAgentsEver(KB kb)
 {
  // Sorts a copy by ascending occupant id, leaving the KB's own collection in its original order.
  List<OccAgent> agents=new ArrayList<>(kb.getAllAgentsEver());
  Collections.sort(agents,new Comparator<OccAgent>() {
   @Override
   public int compare(OccAgent o1, OccAgent o2) {
    return Integer.compare(o1.getOcc().id,o2.getOcc().id);
   }
  });
  return agents;
 }

 public QuantityStats<OccAgent> getTagStats(KB kb, Tag tag, ToDoubleFunction<Tag$Info> fun)
 {
  // The value comes from the agent's info record for the given tag, as selected by fun.
  return QuantityStats.getStats(kb.getAllAgentsEver(),(a)->fun.applyAsDouble(tag.getInfo(a)));
 }
 public double getFinishTime(OccAgent a)
 {
  return a.getOcc().tFinished;
 }
 public double getExistanceTime(KB kb, OccAgent a)
 {
  Occupant occ=a.getOcc();
  double tFinished=occ.tFinished;
  // A NaN finish time marks an agent that has not finished, so the current simulation time is used
  // instead; started at 10 with the clock at 45, the result is 35.
  if(Double.isNaN(tFinished)) tFinished=kb.getCurrentSimTime();
  return tFinished-occ.tStarted;
 }
 
 /**
  * Agents without a finish time give NaN and are excluded from these statistics by getStats.
  */
 public QuantityStats<?> getFinishTimeStats(KB kb) {return QuantityStats.getStats(kb.getAllAgentsEver(),(a)->getFinishTime(a));}
 public double getStartTime(OccAgent a) {return a.getOcc().tStarted;}
 public QuantityStats<?> getStartTimeStats(KB kb) {return QuantityStats.getStats(kb.getAllAgentsEver(),(a)->getStartTime(a));}
 /**
  * Uses the time each agent was last tagged as exited.
  */
 public QuantityStats<OccAgent> getExitTimeStats(KB kb) {return getTagStats(kb,kb.getPredefTag(PredefTag.EXITED),(i)->i.tLastTagged);}
 public double getTravelDistance(OccAgent a) {return a.getOcc().totalDistanceMeters;}
 public QuantityStats<OccAgent> getTravelDistanceStats(KB kb) {return QuantityStats.getStats(kb.getAllAgentsEver(),(a)->getTravelDistance(a));}
 public double getSlowTimeTotal(OccAgent a) {return a.getStats().tSlowTotal;}
 public double getOpenSlowTimeTotal(OccAgent a) {return a.getStats().tOpenSlowTotal;}
 public double getStairsSlowTimeTotal(OccAgent a) {return a.getStats().tStairsSlowTotal;}
 public double getRampsSlowTimeTotal(OccAgent a) {return a.getStats().tRampsSlowTotal;}
 public QuantityStats<?> getSlowTimeTotalStats(KB kb) {return QuantityStats.getStats(kb.getAllAgentsEver(),(a)->getSlowTimeTotal(a));}
 public double getSlowTimeMc(OccAgent a) {return a.getStats().tSlowMaxContinuous;}
 public QuantityStats<?> getSlowTimeMcStats(KB kb) {return QuantityStats.getStats(kb.getAllAgentsEver(),(a)->getSlowTimeMc(a));}
 public double getActiveTime(OccAgent a) {return a.getStats().tActive;}
 /**
  * Counts the distinct attractors with recorded time; the map is identity-keyed, so equal but
  * separate attractor objects count separately.
  */
 public int getNumAttractorsUsed(OccAgent a) {return a.getStats().attractorTime.size();}
 public double getTotalAttractorTime(OccAgent a) {return a.getStats().getTotalAttractorTime();}
 /**
  * An attractor the agent never used contributes 0, so it still counts toward n and the average.
  */
 public double getAttractorTime(OccAgent a, AttractorSim sim) {return a.getStats().attractorTime.getOrDefault(sim,0.0);}
 public QuantityStats<OccAgent> getAttractorTimeStats(KB kb, AttractorSim sim) {return QuantityStats.getStats(kb.getAllAgentsEver(),(a)->getAttractorTime(a,sim));}
 public int getNumOccTargetsUsed(OccAgent a) {return a.getStats().occTargetTimeActive.size();}
 public double getTotalOccTargetTime(OccAgent a) {return a.getStats().getTotalOccTargetTimeActive();}
 
 public static class PerAgentData implements Serializable
 {
  private static final long serialVersionUID=1L;
  public double tActive=0;
  public double tSlowTotal=0;
  public double tOpenSlowTotal=0;
  public double tStairsSlowTotal=0;
  public double tRampsSlowTotal=0;
  public double tSlowMaxContinuous=0;
  public double tSlowMaxContinuousCurrent=0;
  /**
   * Identity maps key time totals by object reference; the getTotal methods sum all values in a
   * map, giving 0 for an empty one.
   */
  public final Map<AttractorSim,Double> attractorTime=new IdentityHashMap<>();
  public final Map<OccTarget,Double> occTargetTimeActive=new IdentityHashMap<>();
  public final Map<OccTarget,Double> occTargetTimeReserved=new IdentityHashMap<>();
  
  public double getTotalAttractorTime() {return getTotalTime(attractorTime);}
  public double getTotalOccTargetTimeActive() {return getTotalTime(occTargetTimeActive);}
  public double getTotalOccTargetTimeReserved() {return getTotalTime(occTargetTimeReserved);}
  
  private static double getTotalTime(Map<?,Double> map)
  {
   return map.values().stream().mapToDouble((a)->a).sum();
  }
 }
 
 public static class QuantityStats<T>
 {
  public final int n;
  public final double min,max;
  public final double avg,stddev;
  public final T minElement,maxElement;
  
  public QuantityStats(int n, double min, double max, double avg, double stddev, T minE, T maxE)
  {
   this.n=n; this.min=min; this.max=max; this.avg=avg; this.stddev=stddev; minElement=minE; maxElement=maxE;
  }
  
  public static <T> QuantityStats<T> getStats(Collection<T> data, ValueFunction<T> fun)
  {
   Deque<Pair<Double,T>> valuesList=new ArrayDeque<>();
   for(T element: data) {double v=fun.getValue(element); if(!Double.isNaN(v) && !Double.isInfinite(v)) valuesList.add(new Pair<>(v,element));}
   // An empty or fully filtered input returns all zeros with null elements, so n==0 is what
   // separates it from real zero statistics.
   if(valuesList.isEmpty()) return new QuantityStats<T>(0,0,0,0,0,null,null);
   int n=valuesList.size();
   double min=Double.MAX_VALUE,max=-Double.MAX_VALUE; T minE=null,maxE=null;
   double sum=0;
   for(Pair<Double,T> p: valuesList)
   {
    Double v=p.v1;
    // Strict comparisons keep the first element seen when several share the minimum or maximum.
    if(v<min) {min=v; minE=p.v2;}
    if(v>max) {max=v; maxE=p.v2;}
    sum+=v;
   }
   double avg=sum/n;
   double stddev=0;
   for(Pair<Double,T> p: valuesList)
    stddev+=(p.v1-avg)*(p.v1-avg)/n;
   stddev=Math.sqrt(stddev);
   return new QuantityStats<T>(n,min,max,avg,stddev,minE,maxE);
  }
 }
 
 /**
  * A single-method interface, so the callers above pass lambdas over OccAgent.
  */
 public interface ValueFunction<T>
 {
  public double getValue(T element);
 }
}
