package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collection;

/**
 * An area an agent seeks (a point, edge, rooms or targets) and idles in once it arrives.
 */
public interface ISeekArea extends Serializable
{
    /** True if o is an area of the same kind with the same contents */
    boolean isEqual (ISeekArea o);

    /** True if the agent should fill the room when it is detached while seeking this area */
    boolean shouldFillRoomOnDetach (KB kb, OccAgent agent);

    /** True if seeking this area is urgent for the agent */
    boolean isUrgent (KB kb, OccAgent agent);

    /** Steering that keeps the agent idling in the area */
    ISteeringBehavior getIdleSteer (KB kb, OccAgent agent, IdleParams params);

    /** Rooms the area lies in */
    Collection<ANode> getDestinationRooms ();

    /** The location the agent heads for in the area */
    TriPoint getDestinationLoc (KB kb, OccAgent agent);

    /** True if the point lies in the area */
    boolean contains (KB kb, TriPoint p);
}
