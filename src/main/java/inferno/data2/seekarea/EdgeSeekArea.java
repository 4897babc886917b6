/*
 * Seek area described by a set of winged edges. Idle steering goes through SteerUtil.newIdleSteer
 * with two lazy suppliers. The first builds a seek over the rooms on either side of the edges by
 * handing them to a RoomSeekArea. The second gives a fallback point, the nearest point on any edge
 * to the agent. The area names no destination rooms or location, and contains reports no point as
 * inside.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class EdgeSeekArea extends ASeekArea
{
    private static final long serialVersionUID = 1L;
    
    
    public final Collection<WingedEdge> edges;
    
    
    public EdgeSeekArea (Collection<WingedEdge> edges)
    {
        this(edges, 0);
    }
    
    public EdgeSeekArea (Collection<WingedEdge> edges, int options)
    {
        super(options);
        
        this.edges = edges;
    }
    
    
    @Override
    public boolean isEqual (ISeekArea o)
    {
        if (o == this) return true;
        // super.isEqual has already checked that the runtime classes match, which makes the cast
        // hold.
        if (!super.isEqual(o)) return false;
        EdgeSeekArea m = (EdgeSeekArea) o;
        return (GoalUtil.setsEqual(edges, m.edges));
    }
    
    
    
    
    
    @Override
    public ISteeringBehavior getIdleSteer (KB kb, OccAgent agent, IdleParams param)
    {
        return SteerUtil.newIdleSteer(kb, agent, param, 
                () -> getIdleSeek(kb, agent, param), 
                () -> getSfpeBackupPoint(kb, agent));
    }
    
    protected ISeekCalc getIdleSeek (KB kb, OccAgent agent, IdleParams param)
    {
        // The identity set keeps insertion order and adds each node once even when edges share
        // rooms; null endpoints are skipped, and so is a1 when it is the same node as a0.
        Set<ANode> rooms = new LinkedIdentityHashSet<>();
        for (WingedEdge e : this.edges)
        {
            ANode a0 = e.getNode1();
            ANode a1 = e.getNode2();
            if (a0 != null) rooms.add(a0);
            if ((a1 != null) && (a1 != a0)) rooms.add(a1);
        }
        // The delegate RoomSeekArea gets its default OPT_FILL_ROOMS_ON_DETACH option, not this
        // area's options.
        return new RoomSeekArea(rooms).getIdleSeek(kb, agent, param);
    }
    
    
    
    
    
    @Override
    public Collection<ANode> getDestinationRooms ()
    {
        return Collections.emptyList();
    }
    
    @Override
    public TriPoint getDestinationLoc (KB kb, OccAgent agent)
    {
        return null;
    }
    
    
    
    
    
    
    
    
    
    
    protected Pair<ITpSource, Vector3d> getSfpeBackupPoint (KB kb, OccAgent agent)
    {
        // Shortened edges are indexed by edge id for the agent's radius; a null entry sends that
        // edge to the plain segment branch below.
        SplitEdge[] sedges = kb.getMesh().getShortenedEdges(agent.getGeometryRadius());
        double minDistSq = Double.MAX_VALUE;
        TriPoint closestSofar = null;
        for (WingedEdge e : edges)
        {
            TriPoint candidate;
            SplitEdge split = sedges[e.id];
            if (split == null)
            {
                Point3d pClosest = Inter3D.nearestPointOnLineSeg(e.p1(), e.p2(), agent.getLoc().p);
                // Uses the agent's own triangle when the edge borders it, otherwise t1, and t2
                // only when t1 is null.
                Tri tn = (e.isAdjacent(agent.getOcc().tri) ? agent.getOcc().tri : (e.t1 != null ? e.t1 : e.t2));
                candidate = new TriPoint(tn, pClosest, e);
            }
            else
            {
                candidate = split.findClosest(agent.getLoc());
            }
            if (candidate != null)
            {
                double candDistSq = agent.getLoc().p.distanceSquared(candidate.p);
                if (candDistSq < minDistSq)
                {
                    minDistSq = candDistSq;
                    closestSofar = candidate;
                }
            }
        }
        // With no edges, or no non-null candidate, the agent's current location is the fallback;
        // no orientation is given.
        return new Pair<>(closestSofar != null ? closestSofar : agent.getLoc(), null);
    }
    
    
    
    
    
    @Override
    public boolean contains (KB kb, TriPoint p)
    {
        return false;
    }
    
}
