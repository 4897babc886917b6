/*
 * Steers an agent passively toward a point given by its client agent's assisted evacuation module,
 * treating exits as impassable. preMove must run first, because it records the time step and
 * creates the PathFollow and its PassivePathPlanner on the first call. After that,
 * generateSeekCurve plans a path and draws a straight line to the first seek point. steer then
 * turns that line into a velocity by dividing its length by the stored step. The planner keeps its
 * last path and plans again only when the client's attached position moves or a repath is forced.
 */
package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.PathGen;
import inferno.sim.path.PathGen.IPathGoal;
import inferno.sim.path.PathGen.IPathResult;
import inferno.sim.path.PathGen.PointGoal;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.IPathPlanner.IStatus;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.OccPathDebug;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

public class PassiveModeSteering implements ISteeringBehavior, Serializable
{
    static final long serialVersionUID = 1L;
    
    /** The client agent in an A.E. relationship */
    private OccAgent d_client;
    private final boolean FIX_ORIENT = true;
    private PathFollow d_pathFollow;
    /**
     * Stays infinite until preMove sets it, so steer before then yields a zero displacement (len /
     * infinity = 0).
     */
    private double d_dt = Double.POSITIVE_INFINITY;
    
    /**
     * The client supplies the time limit, the fallback facing and the assisted evacuation module
     * the planner reads.
     */
    public PassiveModeSteering(OccAgent client)
    {
        d_client = client;
    }
    
    // PUBLIC METHODS

    @Override
    public void done(KB kb, OccAgent oa, boolean result)
    {
    }

    public void preMove(KB kb, OccAgent oa, double dt)
    {
        d_dt = dt;
        // Built once and kept across ticks, so the planner's stored path survives between calls.
        if (d_pathFollow == null)
            d_pathFollow = new PathFollow(kb, oa, new PassivePathPlanner(d_client, kb));
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent oa)
    {
        // use the client agent's time limit
        return d_client.getSteeringBehavior().getTimeLimit(kb, d_client);
    }

    @Override
    public void doorCrossed(double time, OccAgent oa, DoorQueue doorQueue)
    {
        d_pathFollow.getPathPlanner().doorCrossed(time, oa, doorQueue);
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent)
    {
        return d_pathFollow;
    }
    
    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
    {
        // Planning must come before getSeekPt so the seek point reflects the current path.
        d_pathFollow.planPath(kb, oa);
        // just generate a line toward the first seek point
        Point3d pos = oa.getPos();
        TriPoint waypoint = d_pathFollow.getSeekPt();
        LineSeg3D curve;
        // Comparison uses a 1.0E-6 tolerance, so a seek point within that of the agent counts as
        // reached.
        if (pos.epsilonEquals(waypoint.p, 1.0E-6))
        {
            // the first seek point can be where we're already standing;
            // use the predicted direction instead
            Vector3d dir = SteerUtil.getPredictDir(kb, oa, d_pathFollow);
            curve = new LineSeg3D(pos, Util3D.add(pos, dir));
        }
        else
        {
            curve = new LineSeg3D(oa.getPos(), waypoint.p);
        }
        // This is the same exit-rejecting edge filter that the planner uses for its search.
        Predicate<PathChange> transientPathFilter = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
        WallSlider wallSlider = Util.getWallSlider(kb, oa, transientPathFilter);
        return new SeekCurve(curve, wallSlider, transientPathFilter, false);
    }
    
    @Override
    public Steer steer(KB kb, OccAgent oa, SeekCurve seekCurve)
    {
        Vector3d dir = seekCurve.curve.getTangent(0);
        // Normalizes dir in place and keeps the line length in len. For example, a line of length
        // 0.5 with a step of 0.25 gives a displacement vector of magnitude 2.
        double len = Util3D.safeNormalize(dir, 0);
        // The lambda supplies the client agent's facing as the alternative when no target
        // orientation is used.
        Vector3d dFacing = LookAtUtil.orientToTargetIfVisible(kb, oa.getOcc().lookAtSource, oa,
                                                              () -> d_client.getDirFacing());

        // complete trajectory
        Vector3d dPos = Util3D.scale(dir, len / d_dt);
        return new Steer("meta", seekCurve, dPos, dFacing, oa.getPriority(kb), 
                oa.getOcc().squeezeFactor, Filters.rejectAll(), true, true, new OccAgent[] {});
    }

    static class PassivePathPlanner implements IPathPlanner, Serializable
    {
        static final long serialVersionUID = 1L;
        
        /**
         * Holds the client agent passed in by PassiveModeSteering; the steered agent arrives as
         * the method parameter.
         */
        private final OccAgent d_agent;
        private final AssistedEvacClientAgent d_clientAgent;
        private Path d_path;
        
        public PassivePathPlanner(OccAgent agent, KB kb)
        {
            d_agent = agent;
            // The client's module must be present and must be an AssistedEvacClientAgent, or this
            // cast fails.
            d_clientAgent = (AssistedEvacClientAgent) d_agent.getAssistedEvacClientModule().get();
        }

        private TriPoint getCurrentDest(OccAgent agent)
        {
            ITpSource attachedAgentsPos = d_clientAgent.getAttachedAgentsPos(agent);
            assert attachedAgentsPos != null;
            return attachedAgentsPos.getTriPoint();
        }

        @Override
        public IStatus getStatus(KB kb, OccAgent agent)
        {
            return null;
        }

        @Override
        public boolean update(KB kb, OccAgent agent, boolean repath)
        {
            // Returning true asks for a new path. That happens when none exists yet or when a
            // repath is forced.
            if (d_path == null || repath)
                return true;
            else
            {
                TriPoint currentDest = getCurrentDest(agent);
                assert d_path.getGoal() instanceof WaypointSeek;
                WaypointSeek waypointSeek = (WaypointSeek) d_path.getGoal();
                // Plans a new path whenever the attached position no longer equals the seek point
                // of the stored path's goal.
                return !waypointSeek.getSeekPt().equals(currentDest);
            }
        }
        
        @Override
        public IPath getPath(KB kb, OccAgent oa, boolean repath)
        {
            TriPoint dest = getCurrentDest(oa);
            List<Double> geomRadii = new ArrayList<>();
            // try the agent's own geom radius first, then the smaller radius of the
            // client agent, then no radius at all
            geomRadii.add(oa.getGeometryRadius());
            // For example, with an agent radius of 0.3 and a client radius of 0.2, the searches
            // try 0.3, then 0.2, then 0. If the client is not smaller, only 0.3 and 0 are tried.
            if (d_agent.getGeometryRadius() < oa.getGeometryRadius())
                geomRadii.add(d_agent.getGeometryRadius());
            geomRadii.add(0.0);
            
            // Cleared first so that when every radius fails, null is returned instead of a stale
            // path.
            d_path = null;
            // use the first radius that yields a valid path
            for (Double geomRadius : geomRadii)
            {
                Path path = generatePath(kb, oa, geomRadius, dest);
                if (path != null)
                {
                    d_path = path;
                    break;
                }
            }
            return d_path;
        }
        
        private Path generatePath(KB kb, OccAgent agent, double geomRadius, TriPoint dest)
        {
            TriPoint start = agent.getLoc();
            Predicate<PathChange> transientPathFilter = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
            IPathGoal goal = new PointGoal(dest);
            OccPathDebug debug = new OccPathDebug(kb, agent);
            // Searches the mesh from the agent's triangle and point with no distance limit,
            // skipping exit edges.
            IPathResult result = PathGen.getPath(kb.getMesh(), start.tri, null, null, start.p, 
                    goal, geomRadius, Double.POSITIVE_INFINITY, transientPathFilter,
                    debug.getConsumer());
            if (result.isSuccessful())
            {
                List<TriPoint> path = result.getPoints();
                assert !path.isEmpty();
                // Builds the path from the found points; no edges are filtered at this stage.
                return goal.generatePath(kb, agent, path, EdgeFilters.acceptAll(), false, null, debug.get());
            }
            else
                return null;
        }

        @Override
        public void doorCrossed(double time, OccAgent agent, DoorQueue doorQueue)
        {
            // not interested - this doing nothing acts as a null object
        }

        @Override
        public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent)
        {
            // Matches the exit rejection used in path search and in the seek curve's wall slider.
            return EdgeFilters.rejectAllExits();
        }
    }
}
