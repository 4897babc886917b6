package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/** Object that prevents occupants from backtracking by disabling some of their available doors */
class LocallyQuickest$Backtrack implements Serializable
{
  static final long serialVersionUID=1L;
  
  /** The last rooms this occupant visited in before entering the current room. */
  private final Set<ANode> d_previousVisitedRooms;

  /** Doors the occupant has been through.  These are not allowable. */
  private final Set<ANode> d_previousDoors;
  /**
   * When NATURAL, routes continuing in the natural direction skip the visited-room check.
   */
  private LocallyQuickest$Backtrack$EnterDir d_enterDir;
  
  public LocallyQuickest$Backtrack()
  {
    this.d_previousVisitedRooms=new IdentityHashSet<>();
    this.d_previousDoors=new IdentityHashSet<>();
    d_enterDir=LocallyQuickest$Backtrack$EnterDir.UNKNOWN;
  }
  
  /** Updates the backtrack prevention information after the occupant crossed a door.
   * 
   * @param quickest the LocallyQuickest which is updating its backtrack
   * @param queue the door queue the occupant just went through
   * @param nearestPt nearest point to where the occupant was in the doorway.
   * @param oldRoom the room the occupant is entering
   */
  public void update(LocallyQuickest quickest,DoorQueue queue,Point3d nearestPt,ANode oldRoom)
  { 
    // Reset first, so every early return leaves a fresh value.
    d_enterDir=LocallyQuickest$Backtrack$EnterDir.UNKNOWN;

    try
    {
      // The finally block still runs on every early return.
      if(quickest.d_room==null) return;
      
      // With no chosen target or no target info, only the room left is remembered.
      if(quickest.d_prevBestLocalTarget==null || quickest.d_localTargetInfo==null)
      {
        d_previousVisitedRooms.add(quickest.d_room);
        return;
      }

      if(!quickest.d_localTargetInfo.containsKey(quickest.d_prevBestLocalTarget))
        //It's not a valid target, so we shouldn't be in here.
        return;


      // The chosen door leads into the room being entered, so the direction of this crossing is
      // classified.
      if(quickest.d_prevBestLocalTarget instanceof LocalDoorTarget &&
          ((LocalDoorTarget)quickest.d_prevBestLocalTarget).door.doorQueue.getAdjNode(quickest.d_room)==oldRoom)
      {
        d_previousVisitedRooms.add(quickest.d_room);
        ANode door=queue.getNode();
        // The lookup relies on a new LocalDoorTarget being equal to the cached key.
        LocalDoorTarget doorTarget=new LocalDoorTarget(door);
        LocallyQuickest$TargetInfo targetInfo=quickest.d_localTargetInfo.get(doorTarget);
        if(targetInfo!=null)
        {
          DoorDir naturalDir=targetInfo.getNaturalDir(targetInfo.tailInfo.getDistFrom(nearestPt));
          if(door.doorQueue.getDir(oldRoom)==naturalDir)
            d_enterDir=LocallyQuickest$Backtrack$EnterDir.NATURAL;
          else d_enterDir=LocallyQuickest$Backtrack$EnterDir.UNNATURAL;
        }
      }
      
      // Crossing the chosen door forbids routes through it afterwards.
      if(quickest.d_prevBestLocalTarget instanceof LocalDoorTarget &&
          ((LocalDoorTarget)quickest.d_prevBestLocalTarget).door==queue.getNode())
        d_previousDoors.add(queue.getNode());
      else
      {
        //The occupant crossed a door other than the chosen one; don't forbid going back through it.
        ANode rdoor=queue.getNode();
        d_previousDoors.remove(rdoor);

        if(KB.DEBUG_PATHS || KB.DEBUG_STEERING)
          System.err.printf("Occupant accidently enters %s, not updating backtrack prevent.%n",oldRoom);
      }
    }
    finally
    {
      //Never treat the room being entered as a previously visited room.
      d_previousVisitedRooms.remove(oldRoom);
    }

  }
  
  /** Clears what rooms the occupant should not backtrack to. 
   * @param clearDoors true if this also completely resets used doors that can't be crossed
   */
  public void clearNextBacktrack(boolean clearDoors)
  {
    // For example, with rooms {A} and doors {D}, a call with false clears A and keeps D. A second
    // call clears D.
    if(!d_previousVisitedRooms.isEmpty())
    {
      d_previousVisitedRooms.clear();
      if(!clearDoors)
        return;
    }
    if(!d_previousDoors.isEmpty())
    {
      d_previousDoors.clear();
    }
  }
  
  /** Returns a filter that returns true for any local path that's okay for the occupant to choose */
  public Predicate<Pair<LocallyQuickest$TargetInfo,Estimate.PointToGoalDist>> getFilter(ANode occRoom)
  {
    // getPath's retry loop stops once this accept-all filter is returned.
    if(d_previousVisitedRooms.isEmpty() && d_previousDoors.isEmpty())
      return Filters.acceptAll();
    return (pair) ->
    {
      LocallyQuickest$TargetInfo targetInfo=pair.v1;
      Estimate.PointToGoalDist pdist=pair.v2;
      // The crossed-door check applies only to door targets.
      if(!d_previousDoors.isEmpty() && targetInfo.ltarget instanceof LocalDoorTarget &&
          pdist.usedDoors.stream().anyMatch((usedDoor)->d_previousDoors.contains(usedDoor.v1)))
      {
        //We crossed a door on this route.
        return false;
      }

      //Continuing in the natural direction the occupant entered with is allowed.
      if(d_enterDir==LocallyQuickest$Backtrack$EnterDir.NATURAL && targetInfo.ltarget instanceof LocalDoorTarget)
      {
        DoorDir dir=((LocalDoorTarget)targetInfo.ltarget).door.doorQueue.getDir(occRoom).opposite();
        if(targetInfo.getNaturalDir(pdist)==dir)
          return true;
      }

      if(!d_previousVisitedRooms.isEmpty())
        for(Pair<ANode,DoorDir> used : pdist.usedDoors)
          if(d_previousVisitedRooms.contains(used.v1.doorQueue.getR1())
              || d_previousVisitedRooms.contains(used.v1.doorQueue.getR2()))
          {
            //The route goes through a previously visited room.
            return false;
          }

      return true;
    };

  }

}
