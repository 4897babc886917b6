/*
 * Holds a (queue time, travel time) estimate for a local target, plus optional alternate pairs
 * keyed by estimate type. Callers choose a type with getTimeEstTypeFor and read the matching pair.
 * The setters replace the stored pair instead of changing it, so the planner adds up tail queue
 * times through repeated setQueueTime calls.
 */
package inferno.sim.steering.locallyquickest;

import inferno.sim.OccAgent;

import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

import thunderheadeng.util.Pair;

public class LocallyQuickest$LocalTimeEstimateVal
{
  /** The first value is the queue time, the second is the travel value*/
  private Pair<Double,Double> timeEstimate;
  /** Alternate (queue time, travel time) estimates by type. */
  private final Map<LocallyQuickest$AdditionalTimeEstType,Pair<Double,Double>> additionalTimeEst;
  
  public LocallyQuickest$LocalTimeEstimateVal(double queueTime,double travelTime)
  {
    // With no alternate map, every lookup falls back to the primary pair.
    this(queueTime,travelTime,null);
  }
  public LocallyQuickest$LocalTimeEstimateVal(double queueTime,double travelTime,
      Map<LocallyQuickest$AdditionalTimeEstType,Pair<Double,Double>> additionalTimeEst)
  {
    this.timeEstimate=new Pair<>(queueTime,travelTime);
    this.additionalTimeEst=additionalTimeEst;
  }
  
  public void setTravelTime(double travelTime)
  {
    timeEstimate=new Pair<>(timeEstimate.v1,travelTime);
  }
  public void setQueueTime(double queueTime)
  {
    timeEstimate=new Pair<>(queueTime,timeEstimate.v2);
  }
  
  @Override
  public String toString()
  {
    return new ToStringBuilder(this).append("queueTime",timeEstimate.v1).append(
        "travelTime", timeEstimate.v2).append("additionalTimeEst", additionalTimeEst).toString();
  }
  
  public Pair<Double,Double> getLocalTimeEstimate()
  {
    return getLocalTimeEstimate(LocallyQuickest$AdditionalTimeEstType.NONE);
  }
  public Pair<Double,Double> getLocalTimeEstimate(LocallyQuickest$AdditionalTimeEstType type)
  {
    // NONE always returns the primary pair, and so does a type missing from the map or a null map.
    // Example: the elevator special case maps TRANSPORT_DOOR to (0, previous travel time), and a
    // transport door target reads that pair.
    if(type!=LocallyQuickest$AdditionalTimeEstType.NONE && additionalTimeEst!=null && additionalTimeEst.containsKey(type))
      return additionalTimeEst.get(type);
    return timeEstimate;
  }

  public double getTotalTimeEst(LocallyQuickest$AdditionalTimeEstType type)
  {
    Pair<Double,Double> val=getLocalTimeEstimate(type);
    // Infinite if either part is infinite.
    return val.v1+val.v2;
  }
  
  static LocallyQuickest$AdditionalTimeEstType getTimeEstTypeFor(OccAgent agent,ILocalTarget locTarget)
  {
    LocallyQuickest$AdditionalTimeEstType res=LocallyQuickest$AdditionalTimeEstType.NONE;
    // TRANSPORT_DOOR is chosen only for a transport-door target while the occupant is not on a
    // transport node.
    if(locTarget instanceof LocalDoorTarget && ((LocalDoorTarget)locTarget).door.isTransportDoor()
        //If we're transporting, there is no wait.
        && !agent.getOcc().curNode.isTransportNode())
      res=LocallyQuickest$AdditionalTimeEstType.TRANSPORT_DOOR;
    return res;
  }
  
}
