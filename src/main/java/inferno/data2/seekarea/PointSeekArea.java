/*
 * Seek area of a radius around a point that comes from an ITpSource, with an optional facing
 * orient. Idle steering builds a Seek along a shortest path to the point, wrapped in a
 * RegroupPlanner when the agent is in an occupant group. Its fallback is the point with orient.
 * contains and intersects test positions against the radius around the point, which is re-read
 * from the source on every call.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.TriPoint;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.util.Pair;

public class PointSeekArea extends ASeekArea
{
    private static final long serialVersionUID = 1L;
    
    public final ITpSource loc;
    public final double radius;
    public final Vector3d orient;
    
    
    public PointSeekArea (ITpSource loc, double radius, int options)
    {
        this(loc, radius, null, options);
    }
    
    public PointSeekArea (ITpSource loc, double radius, Vector3d orient, int options)
    {
        super(options);
        
        this.loc = loc;
        this.radius = radius;
        this.orient = orient;
    }
    
    
    @Override
    public boolean isEqual (ISeekArea o)
    {
        if (o == this) return true;
        if (!super.isEqual(o)) return false;
        PointSeekArea m = (PointSeekArea) o;
        // Radius must match exactly, orient may be null on both sides through Objects.equals, and
        // loc is compared with its own isEqual.
        return ((m.radius == radius) && (m.loc.isEqual(loc)) && Objects.equals(m.orient, orient));
    }
    
    
    
    
    
    
    @Override
    public ISteeringBehavior getIdleSteer (KB kb, OccAgent agent, IdleParams param)
    {
        return SteerUtil.newIdleSteer(kb, agent, param, 
                () -> getIdleSeek(kb, agent), 
                () -> new Pair<>(getDestinationLoc(kb, agent), orient));
    }
    
    protected ISeekCalc getIdleSeek (KB kb, OccAgent agent)
    {
        PathGen.PointGoal goal = new PathGen.PointGoal(getDestinationLoc(kb, agent));
        // The planner has a single point goal for the current destination.
        Shortest pathPlanner = new Shortest(Arrays.asList(goal), false);

        // Group members get the shortest-path planner wrapped in a RegroupPlanner, while lone
        // agents use it directly.
        if (agent.getOcc().occupantGroup != null)
        {
            RegroupPlanner regroup = RegroupPlanner.createRegroupPlanner(agent, kb, pathPlanner);
            return new Seek(kb, agent, regroup, radius, orient);
        }
        return new Seek(kb, agent, pathPlanner, radius, orient);
    }
    
    
    
    
    
    @Override
    public Collection<ANode> getDestinationRooms()
    {
        return Collections.emptySet();
    }

    @Override
    public TriPoint getDestinationLoc(KB kb, OccAgent agent)
    {
        // Resolved from loc on each call, so a source whose point changes gives its current
        // position.
        return loc.getTriPoint();
    }
    
    @Override
    public boolean contains (KB kb, TriPoint p)
    {
        // Compares squared 3D distance with squared radius, which avoids a square root; with
        // radius 0.5 a point 0.4 away is inside because 0.16 <= 0.25.
        return (p.p.distanceSquared(loc.getTriPoint().p) <= (radius * radius));
    }
    
    
    
    public boolean intersects (KB kb, IAgentBodyShape obody, Point3d loc)
    {
        // A thin cylinder of height h stands in for the area as a flat disc at the point's
        // elevation.
        double h = 0.01;
        Point3d p = this.loc.getTriPoint().p;
        CylinderShape area = new CylinderShape(p, radius, radius, h, GeomConstants.VEC3D_XPOS, -1);
        // The body is moved to the given x and y but to the area's z, so only horizontal placement
        // decides overlap.
        IAgentBodyShape occ = obody.moveTo(new Point3d(loc.x, loc.y, p.z));
        return Inter.shapesOverlap(area, occ);
    }
}
