/*
 * Picks elevator rooms and adds each room's parent Elevator to the goto builder's elevator
 * destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.mv.ModelView;

import thunderheadeng.util.LinkedIdentityHashSet;

public class GotoElevatorsTool extends AGotoSetTool<ElevatorRoom> {

  public GotoElevatorsTool(ModelView view) {
    super(view, ElevatorRoom.class);
  }

  @Override
  @SuppressWarnings("null")
  protected void add(ElevatorRoom t) {
    // The room's parent in the domain hierarchy is taken as its Elevator.
    Elevator e = (Elevator) ((MerlinData) t.getDomain()).hierarchy.getParent(t);
    // The current elevators are copied into a new set, the picked elevator is added, and the whole
    // set is stored back on the builder.
    Set<Elevator> elevs = new LinkedIdentityHashSet<>(props().getElevators());
    elevs.add(e);
    props().setElevatorDest(elevs);
    
  }
  
  protected String getStatusMessage() {
    return Intl.intl("Pick the target elevators");
  }

}
