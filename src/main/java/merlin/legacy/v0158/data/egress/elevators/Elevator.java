/*
 * Turns a serialized elevator with this field layout into a merlin.data.egress.elevators.Elevator
 * of type EVAC. Deserialization first runs readObject, which restores the fields, reads each
 * egress member's topology from the same stream and fills in a missing call distance and initial
 * room. readResolve then copies the settings to the new object and builds a distance-based timing
 * model from each level's pickup and discharge times. LevelData.readObject supplies door times
 * when they are absent and takes them out of the pickup and discharge times.
 */
package merlin.legacy.v0158.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.GeomComposite;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.elevators.ElevatorRoom;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public class Elevator extends GeomComposite<ElevatorRoom> {
  
  static final long serialVersionUID = 2273482934324398172L;
  
  // Mapping from rooms to room level data
  private Map<ElevatorRoom, LevelData> d_roomLevelData;
  private ElevatorRoom d_dischargeRoom;
  private List<ElevatorRoom> d_levelPriority;
  private UnitDouble d_openDelay; // Door timings for analysis
  private UnitDouble d_closeDelay; // Door timings for analysis
  private UnitDouble d_nominalLoad;
  private boolean d_doubleDeck;
  private UnitDouble d_callDistance;
  private ElevatorRoom d_initRoom;
  
  private Elevator(String name) {
    super(name);
  }
  
  /**
   * The topology data follows the default field data in the stream, so it can only be read after
   * defaultReadObject, and each member reads its own part in the order getDeepMembers returns
   * them.
   */
  private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
    in.defaultReadObject();
    // Any other map type read from the stream is copied into a LinkedIdentityHashMap, so the later
    // loops always work on that type.
    if(!(d_roomLevelData instanceof LinkedIdentityHashMap))
      d_roomLevelData = new LinkedIdentityHashMap<>(d_roomLevelData);
    
    Collection<IEgressObj> groups = getDeepMembers(IEgressObj.class);
    for(IEgressObj group : groups) {
      group.readTopology(in); // deserialize the topology graphs
    }
    // A missing call distance becomes a new UnitDouble with the raw value and unit of the default
    // call distance.
    if(d_callDistance == null)
      d_callDistance = new UnitDouble(merlin.data.egress.elevators.Elevator.DEFAULT_ELEVATOR_CALL_DIST.getRawValue(),
                                      merlin.data.egress.elevators.Elevator.DEFAULT_ELEVATOR_CALL_DIST.getUnit());
    // With no initial room stored, the elevator starts at its discharge room.
    if(d_initRoom == null)
      d_initRoom = d_dischargeRoom;
  }
  
  /**
   * Serialization hands callers the returned elevator in place of this object, and its type is
   * always EVAC.
   */
  private Object readResolve() throws ObjectStreamException {
    merlin.data.egress.elevators.Elevator newElev;
    newElev = new merlin.data.egress.elevators.Elevator(getName(), ElevatorType.EVAC);
    newElev.addAll(getMembers());
    newElev.setCallDistance(d_callDistance);
    newElev.setDischargeRoom(d_dischargeRoom);
    newElev.setDoubleDeck(d_doubleDeck);
    newElev.setLevelPriority(d_levelPriority);
    newElev.setDoorDelays(d_openDelay, d_closeDelay);
    newElev.setInitRoom(d_initRoom);
    newElev.setNominalLoad(d_nominalLoad);
    newElev.setResultsId(getResultsId());
    newElev.setVisible(isVisible());
    Map<ElevatorRoom, LevelData> roomLevelData = d_roomLevelData;
    Map<Double, Double> timingModel = new HashMap<>();//traveling time (for analysis)
    ElevatorRoom discharge = d_dischargeRoom;
    // gen time model
    for(ElevatorRoom room:roomLevelData.keySet()) {
      LevelData levelData = roomLevelData.get(room);
      double dist = newElev.getDist(discharge, room);
      timingModel.put(dist,levelData.pickupTime.get(SI.SECOND));
      timingModel.put(-dist,levelData.dischargeTime.get(SI.SECOND));
    }
    // The speed is the mean of |distance| / time over entries whose time is not zero. For {12: 6,
    // -12: 4} this is (2 + 3) / 2 = 2.5. If every time is zero or there are no levels,
    // DEF_MODEL.maxVel is used.
    double maxVel = timingModel.entrySet().stream().filter(
                                                    x -> x.getValue() != 0).mapToDouble(x -> Math.abs(x.getKey()) / x
                                                        .getValue()).average().orElseGet(() -> IElevatorTimingModel.DEF_MODEL.maxVel);
    newElev.setTimingModel(new IElevatorTimingModel.DistModel(timingModel, maxVel));
    
    // pass down level data
    for(ElevatorRoom room:roomLevelData.keySet()) {
      LevelData levelData = roomLevelData.get(room);
      newElev.setLevelData(room, new merlin.data.egress.elevators.Elevator.LevelData(levelData.openTime, levelData.closeTime, levelData.delay));
    }
    return newElev;
  }
  
  /**
   * Per-room door and travel times, filled in by deserialization and read by the enclosing
   * readResolve.
   */
  public static class LevelData implements Serializable {
    static final long serialVersionUID = 525324190123487L;
    UnitDouble openTime, closeTime, pickupTime, dischargeTime, delay;
    
    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
      in.defaultReadObject();
      // A missing openTime sets both door times to 3.5 s and subtracts their 7 s sum from pickup
      // and discharge, with a floor of zero: pickup 10 s becomes 3 s, and pickup 5 s becomes 0 s.
      // If an assignment throws, the trace is printed and the fields keep the values they held at
      // that point.
      if(openTime == null) {
        try {
          theUtil.assignFinalField(this, LevelData.class, "openTime",
                                   new UnitDouble(3.5, SI.SECOND));
          theUtil.assignFinalField(this, LevelData.class, "closeTime",
                                   new UnitDouble(3.5, SI.SECOND));
          UnitDouble combinedTime = this.openTime.add(this.closeTime);
          UnitDouble newPickupTime = combinedTime.compareTo(pickupTime) <= 0 ? pickupTime.sub(combinedTime)
              : new UnitDouble(0.0, SI.SECOND);
          UnitDouble newDischargeTime = combinedTime.compareTo(dischargeTime) <= 0 ? dischargeTime.sub(combinedTime)
              : new UnitDouble(0.0, SI.SECOND);
          theUtil.assignFinalField(this, LevelData.class, "pickupTime", newPickupTime);
          theUtil.assignFinalField(this, LevelData.class, "dischargeTime", newDischargeTime);
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  
}
