/*
 * Seek area made of a collection of rooms. Idle steering runs getIdleSeek. For agents that require
 * assistance, it first scans the remaining goals of the current behavior to see whether a detach
 * comes before another seek. It then picks WanderRoom when any room is a door filler, else
 * SeekPathAwayFromDoors, and wraps the seeker with a room path planner in WanderRoomSafe or its
 * regroup variant for grouped agents. The fallback point is the centre of a room's first triangle,
 * contains tests the node of a point's triangle, and any elevator-level room makes the area
 * urgent.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.RoomGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ASeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.SeekPathAwayFromDoors;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import inferno.sim.BehaviorSim$BehaviorInProgress;

public class RoomSeekArea extends ASeekArea
{
    private static final long serialVersionUID = 1L;
    
    
    public final Collection<ANode> rooms;
    
    
    public RoomSeekArea (Collection<ANode> rooms)
    {
        // Rooms fill on detach unless options are given explicitly.
        this(rooms, OPT_FILL_ROOMS_ON_DETACH);
    }
    
    public RoomSeekArea (Collection<ANode> rooms, int options)
    {
        super(options);
        
        this.rooms = rooms;
    }
    
    
    @Override
    public boolean isEqual (ISeekArea o)
    {
        if (o == this) return true;
        if (!super.isEqual(o)) return false;
        RoomSeekArea m = (RoomSeekArea) o;
        return (GoalUtil.setsEqual(rooms, m.rooms));
    }
    
    
    
    
    @Override
    public ISteeringBehavior getIdleSteer (KB kb, OccAgent agent, IdleParams params)
    {
        return SteerUtil.newIdleSteer(kb, agent, params, () -> getIdleSeek(kb, agent, params), () -> getSfpeBackupPoint(kb, agent));
    }
    
    protected ISeekCalc getIdleSeek (KB kb, OccAgent agent, IdleParams params)
    {
        boolean detachHasMoreSeek = false;
        if (agent.getOcc().requiresAssistance)
        {
            // Look ahead in the current behavior for a detach goal before the next seek
            BehaviorSim$BehaviorInProgress stack = agent.getOcc().behaviorStack.peek();
            // The scan starts after the current goal and stops at the first deciding goal. A
            // DetachGoal sets true, while a seek goal, or a ChangeBehaviorGoal whose target
            // behaviors contain a seek, stops with false. For example, goals [current, wait,
            // detach] give true and [current, seek, detach] give false.
            for (int i = stack.goalIndex+1; i < stack.behavior.size(); ++i)
            {
                IGoal g = stack.behavior.get(i);
                if (g instanceof DetachGoal)
                {
                    detachHasMoreSeek = true;
                    break;
                }
                else if (g instanceof ChangeBehaviorGoal)
                {
                    ChangeBehaviorGoal cbg = (ChangeBehaviorGoal) g;
                    boolean foundsubseek = false;
                    for (BehaviorSim sub : cbg.getAllTargetBehaviors())
                    {
                        if (sub.deepContainsAny(ISeekGoal.class)) { foundsubseek = true; break; }
                    }
                    if (foundsubseek) break;
                }
                else if (g instanceof ISeekGoal)
                {
                    break;
                }
            }
        }
        return getIdleSeek(kb, agent, params, detachHasMoreSeek);
    }
    
    protected ISeekCalc getIdleSeek (KB kb, OccAgent agent, IdleParams params, boolean detachAfterSeek)
    {
        ASeek seeker;
        // A door filler has a radius modifier of exactly zero and a finite occupant cap; null
        // nodes never count.
        Predicate<ANode> hasDoorFiller = n -> (n != null) && (n.getRadiusModifier() != null) && (n.getRadiusModifier() == 0) && (n.getMaxOccupants() != Integer.MAX_VALUE);
        if (rooms.stream().anyMatch(hasDoorFiller))
        {
            seeker = new WanderRoom(kb, agent, rooms, false);
        }
        else
        {
            // A raw predicate that returns params.avoidOthers whatever it is given.
            Predicate avoidOthers = Predicates.always(params.avoidOthers);
            seeker = new SeekPathAwayFromDoors(kb, agent, avoidOthers, detachAfterSeek);
        }
        
        // Both branches share this planner from a RoomGoal over the same rooms.
        IPathPlanner pathPlanner = new RoomGoal(rooms).getPathPlanner(kb, agent);
        if (agent.getOcc().occupantGroup == null)
        {
            return new WanderRoomSafe(seeker, rooms, pathPlanner);
        }
        return new RegroupPlanner.RegroupPlannerWanderRoomSafe(agent, kb, seeker, rooms, pathPlanner);
    }
    
    
    
    
    
    @Override
    public Collection<ANode> getDestinationRooms()
    {
        return rooms;
    }
    
    
    @Override
    public boolean isUrgent (KB kb, OccAgent agent)
    {
        // The option bit is checked first, and then any room with an elevator level makes the seek
        // urgent.
        if (super.isUrgent(kb, agent)) return true;
        for (ANode r : rooms)
        {
            if (r.getElevatorLevel() != null) return true;
        }
        return false;
    }

    @Override
    public TriPoint getDestinationLoc(KB kb, OccAgent agent)
    {
        return null;
    }
    
    
    
    
    
    
    
    
    
    
    
    
    protected Pair<ITpSource, Vector3d> getSfpeBackupPoint (KB kb, OccAgent agent)
    {
        Supplier<ANode> getARoom = () ->
        {
            // The agent's current room is preferred when it is one of the rooms, otherwise the
            // first room in iteration order; iterator().next() throws NoSuchElementException when
            // rooms is empty.
            if (rooms.contains(agent.getOcc().curNode)) return agent.getOcc().curNode;
            return rooms.iterator().next();
        };
        List<Tri> mesh = getARoom.get().getMesh();
        // A room with no triangles falls back to the agent's current location.
        if (mesh.isEmpty()) return new Pair<>(agent.getLoc(), null);
        Tri t = mesh.get(0);
        // Returns the centre of the room's first mesh triangle, with no orientation.
        return new Pair<>(new TriPoint(t, t.center), null);
    }
    
    
    
    
    
    @Override
    public boolean contains (KB kb, TriPoint p)
    {
        // A point counts as inside when its triangle belongs to one of the rooms, regardless of
        // exact position.
        return rooms.contains(p.tri.node);
    }
}
