package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathFilterType;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Used to generate a Shortest steering path to one of a list of goals.
 * 
 * <p>Planner uses {@link Shortest$IncreasingDist} to scan through goals in increasing
 * distance and keeps the goal with the shortest path length.
 */
public class Shortest implements IPathPlanner, Serializable {
    private static final long serialVersionUID = 1;
    
    private final List<? extends PathGen.IPathGoal> d_goals;
    /**
     * update() keeps asking for a path until getPath has run once, whether or not that run found a
     * path.
     */
    private boolean d_firstGen = false; // true when first path generated
    private Predicate<WingedEdge> d_edgeFilter;
    private final boolean d_avoidDangerous;
    

    /**
     * Generates a Shortest path planner for the single given goal.
     *
     * @param goal target the occupant should be steering towards
     * @param avoidDangerous Dangerous doors and obstacle pieces will only be included iff this is false
     */
    public Shortest(PathGen.IPathGoal goal, boolean avoidDangerous) {
        this(Arrays.asList(new PathGen.IPathGoal[] {goal}), avoidDangerous);
    }
    
    /**
     * Generates a Shortest path planner for the list of goals. Picks the goal with the
     * shortest path length when {@link #getPath} is called.
     *
     * @param goals Generates path for (and picks from) these goals
     * @param avoidDangerous Dangerous doors and obstacle pieces will only be included iff this is false
     */
    public Shortest(List<? extends PathGen.IPathGoal> goals, boolean avoidDangerous) {
        // The list is held by reference. getPath sorts a copy, so the caller's order is unchanged.
        this.d_goals = goals;
        d_edgeFilter = Filters.acceptAll();
        d_avoidDangerous = avoidDangerous;
    }


    @Override
    public IPathPlanner.IStatus getStatus(KB kb, OccAgent agent) {
        return null; // planner has no interesting status worth exposing
    }

    @Override
    public void doorCrossed(double simTime, OccAgent agent, DoorQueue queue) {
        // do nothing
    }
    
    @Override
    public boolean update(KB kb, OccAgent occ, boolean forceReplan) {
        // replan when forced or when no path has been generated yet
        return forceReplan || !d_firstGen;
    }

    @Override
    public IPath getPath(final KB kb, final OccAgent occ, boolean canCacheForFuture) {
        TriPoint currLoc = occ.getLoc();
        double hallRadius = occ.getGeometryRadius();

        // collects best path found
        IPath bestPath = null;
        Collection<TriEdge> bestPathWingedEdges = null;
        double bestTotalDist = Double.MAX_VALUE;

        // goals sorted by increasing geom Shortest dist from curr pt
        List<PathGen.IPathGoal> orderedGoals = new ArrayList<>(d_goals);
        // Goals are tried in increasing getMinDistance from the agent, so the best length found so
        // far can be passed as bestLen to later searches.
        Collections.sort(orderedGoals, new Shortest$IncreasingDist(kb.getMesh(), occ.getGeometryRadius(), currLoc.p));

        // Normal path-planning filter
        Predicate<PathChange> pathFilter = getPathFilter(kb, occ, d_avoidDangerous);

        for (PathGen.IPathGoal goal : orderedGoals) {
            Pair<IPath, Collection<TriEdge>> msPath = createPath(kb, occ, goal, hallRadius, bestTotalDist, pathFilter);
            if (msPath == null)
                continue;

            // update best path found so far
            double pathDist = msPath.v1.length(true);
            // A strict < keeps the earlier goal in the ordering when lengths tie.
            if (pathDist < bestTotalDist) {
                // new best path found
                bestTotalDist = pathDist;
                bestPath = msPath.v1;
                bestPathWingedEdges = msPath.v2;
            }
        }

        // Set even when no path was found, so update() returns false until a replan is forced.
        d_firstGen = true;

        // A path with fewer than two points counts as no path. The edge filter is only replaced on
        // success; otherwise the previous filter stays.
        if (bestPath != null && bestPath.getNumPoints(false) >= 2) {
            assert bestPathWingedEdges != null;
            d_edgeFilter = Shortest.createEdgeFilter(kb, occ, bestPathWingedEdges);
            return bestPath;
        }

        // no path to goal found, return null
        return null;
    }
    
    

    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
        return d_edgeFilter;
    }

    public static Predicate<PathChange> getPathFilter(KB kb, OccAgent occ, boolean avoidDangerous) {
        // With avoidDangerous, closed triangles are rejected; otherwise every triangle is allowed.
        Predicate<Tri> triFilt = avoidDangerous ? TriFilters.rejectClosed() : Filters.acceptAll(Tri.class);
        Predicate<WingedEdge> edgeFilt = EdgeFilters.acceptAll();
        return occ.generatePathFilter(kb, triFilt, edgeFilt, PathFilterType.POINT_TO_POINT);
    }

    public static Pair<IPath, Collection<TriEdge>> createPath(KB kb, OccAgent agent, PathGen.IPathGoal goal, double hallRadius, double bestLen, Predicate<PathChange> pathFilter) {
        final Occupant occ = agent.getOcc();

        OccPathDebug opd = new OccPathDebug(kb, agent);
        PathGen.IPathResult pathRes = PathGen.getPath(kb.getMesh(), occ.tri, null, null, occ.loc, goal, hallRadius, bestLen, pathFilter, opd.getConsumer());
        if (!pathRes.isSuccessful())
            return null;
        List<TriPoint> mPath = pathRes.getPoints();
        assert !mPath.isEmpty();

        // build the steering path from the planned points
        Predicate<WingedEdge> edgeFilterPlan = EdgeFilters.acceptAll();
        Path path = goal.generatePath(kb, agent, mPath, edgeFilterPlan, false, null, opd.get());
        assert path != null;
        // Repeats the assert as a runtime check, so with assertions disabled a null path makes
        // this goal be skipped.
        if ( path==null )
            return null;

        return new Pair<>(path, pathRes.getEdges());
    }
    
    /**
     * Doors crossed by the chosen path are kept even when dangerous. The identity set matches
     * doors by reference, not by equals().
     */
    public static Predicate<WingedEdge> createEdgeFilter(KB kb, OccAgent agent, Collection<TriEdge> path) {
        // Doors to keep if dangerous ...
        Set<WingedEdge> doorsKeepIfDangerous = new IdentityHashSet<>(path.size());
        for (TriEdge edge : path) {
            if (edge.edge.isDoor()) {
                doorsKeepIfDangerous.add(edge.edge);
            }
        }

        return EdgeFilters.filterDangerous(Filters.accept(doorsKeepIfDangerous), agent.getOcc().obeyOnewayDoors);
    }
}
