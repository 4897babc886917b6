/*
 * Steers an agent through a list of rooms one elevation group at a time, wrapping each group in a
 * RoomGoal whose instance supplies the inner steering that calls are passed to. generateSeekCurve
 * and getPathFollow create that steering lazily, and a LostException moves on to the next group.
 * Running out of groups sets a flag so the next call starts again from the first group. steer,
 * doorCrossed and getTimeLimit assume one of those two calls has already created the inner
 * steering.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.ai.RoomGoal;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.List;
import inferno.data2.ai.RoomGoal$Instance;

public class ElevatorSteeringBehavior implements ISteeringBehavior, Serializable
{
  static final long serialVersionUID = 1L; 
  
  private KB d_kb;
  private ElevatorRoomIterator d_roomIterator;
  private ISteeringBehavior d_steering;
  private RoomGoal$Instance d_roomGoalInst;
  private boolean d_needsReset = false;
  
  public ElevatorSteeringBehavior(List<ANode> rooms, KB kb)
  {
    d_kb = kb;
    d_roomIterator = new ElevatorRoomIterator(this, rooms);
  }

  public void done(KB kb, OccAgent oa, boolean truncated)
  {
    if (null != d_steering)
    {
      d_steering.done(kb, oa, truncated);
    }
  }

  public void doorCrossed(double timeLapsed, OccAgent oa, DoorQueue duq)
  {
    d_steering.doorCrossed(timeLapsed, oa, duq);
  }

  public SeekCurve generateSeekCurve(KB kb, OccAgent oa)
    throws LostException
  {
    tryInitSteering(kb, oa);
    
    // Each LostException advances to the next room group and retries.
    while (true)
    {
      try
      {
        return d_steering.generateSeekCurve(kb, oa);
      }
      catch (LostException e)
      {
        if (!initSteering(kb, oa))
        {
          // We have run out of rooms - reset on the next call and reuse them
          d_needsReset = true;
          // With no groups left, the current steering is tried once more, and a LostException from
          // this call reaches the caller.
          return d_steering.generateSeekCurve(kb, oa);
        }
      }
    }
  }
  
  /**
   * Ends the current inner steering before dropping it, then rewinds the iterator so the first
   * group is used again.
   */
  private void reset(OccAgent oa)
  {
    if (null != d_steering)
      d_steering.done(d_kb, oa, false);
    
    d_steering = null;
    d_roomGoalInst = null;
    d_roomIterator.index = 0;
    d_needsReset = false;
  }

  private void tryInitSteering(KB kb, OccAgent oa)
  {
    if (d_needsReset)
      reset(oa);   
    
    if (null == d_steering)
      initSteering(kb, oa);
  }
  
  /**
   * The new goal begins before the previous steering is ended, so both exist briefly; returns
   * false without changes once the iterator is exhausted.
   */
  private boolean initSteering(KB kb, OccAgent oa)
  {
    if (d_roomIterator.hasNext())
    {
      d_roomGoalInst = (new RoomGoal(d_roomIterator.nextRooms())).begin(kb, oa);
      if (null != d_steering)
        d_steering.done(kb, oa, false);
      d_steering = d_roomGoalInst.generateSteeringBehavior(kb, oa);
      
      return true;
    }
    else
    {
      return false;
    }
  }

  public PathFollow getPathFollow(OccAgent self)
  {
    tryInitSteering(d_kb, self);
    return (null == d_steering) ? null : d_steering.getPathFollow(self);
  }

  public Steer steer(KB kb, OccAgent oa, SeekCurve sc)
  {
    return d_steering.steer(kb, oa, sc);
  }

  public RoomGoal$Instance getCurrentRoomGoal()
  {
    return d_roomGoalInst;
  }

  public double getTimeLimit(KB kb, OccAgent oa)
  {
    return d_steering.getTimeLimit(kb, oa);
  }
}
