/*
 * Splits a list of occupants into movement groups whose sizes come from randomly drawn group
 * templates, using a size-limited k-means or k-medoids search. cluster() first runs initialize(),
 * which draws template sizes, seeds one cluster per draw with a distinct random occupant and
 * places every occupant greedily. It then repeats iteration(), which recentres the clusters,
 * remeasures distances and moves, swaps or reserves occupants, until a pass changes nothing or the
 * iteration limit is hit. Finally verifyClusters() trims oversized groups and dissolves undersized
 * ones. DataPoint, Cluster, ClusterCenter and ClusterView all point back at the enclosing object
 * and share its cluster list, its distance metric and its A* distance cache.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.InfernoUtil.InfernoGetter;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.GroupCreationInfo;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * unclusteredOccupants and distanceCache are created with the object and never cleared, so their
 * contents carry over if cluster() runs again on the same instance.
 */
public class SizeConstrainedKMeans {

    /**
     * Chosen once from useMedoids; Cluster.updateCenter reads it to choose between a mean center
     * and a medoid center.
     */
    final CreateGroupsAction$SizeConstrainedKMeans$Algorithm algorithm;
    /**
     * K-medoids pairs with A* path length; k-means uses straight-line distance, with height scaled
     * unless the multiplier is exactly 0.
     */
    private final DistanceMetric distanceMetric;

    /**
     * Upper bound on improvement passes in cluster(), so the loop ends even while new reservations
     * keep reporting changes.
     */
    private static final int ITERATION_LIMIT = 100;
    /**
     * Above this many occupants with the A* metric, distances to centers are precomputed in a
     * thread pool and refreshed through infernoGetter.
     */
    private static final int PARALLEL_ALL_OCCS_LIST_SIZE = 1000;
    /**
     * Verification goes through infernoGetter once there are at least this many clusters; below
     * that it runs sequentially.
     */
    private static final int PARALLEL_CLUSTER_COUNT = 300;
    /**
     * Search limit passed to the path finder; a route it cannot find becomes ASTAR_MAX_DIST,
     * positive infinity, which every distance caller treats as unreachable.
     */
    private static final double ASTAR_MAX_DIST_LIMIT = Double.MAX_VALUE;
    private static final double ASTAR_MAX_DIST = Double.POSITIVE_INFINITY;
    /**
     * Counts template draws, across the whole initialization, whose minimum size exceeded the
     * occupants still unaccounted for; reaching it stops drawing.
     */
    private static final double MAX_NUM_RETRIES = 10;
    /**
     * Occupant count above which a start message is printed even without the debug property.
     */
    private static final int PRINT_SIZE_LIMIT = 100;

    /**
     * Set when the debug-grouping system property exists; gates all printing except the large-run
     * message.
     */
    private final boolean shouldPrint;
    private List<EgressAgent> agents;
    /**
     * Pool of occupants not yet used as seeds; each seeded Cluster removes one at random, so no
     * two clusters share a seed.
     */
    List<EgressAgent> initCenters;
    Random rnd;
    /**
     * Live list shared with every DataPoint and Cluster; clusters are dropped when they empty out
     * or fail verification.
     */
    List<Cluster> clusters;

    /**
     * One per occupant, created in agents order and re-sorted every iteration.
     */
    private List<DataPoint> dataPoints;
    private IUrn<OccGroupTypeObj> groupTemplates;
    private MerlinData md;
    private InfernoGetter infernoGetter;
    /**
     * Occupants left out of any group, kept in insertion order for output.
     */
    private Set<EgressAgent> unclusteredOccupants = new java.util.LinkedHashSet<>();
    /**
     * A* path lengths keyed by the ordered pair of location points; distance() reads and fills it
     * under a lock on the map.
     */
    private Map<SearchPair, Double> distanceCache = new HashMap<>();
    /**
     * Factor applied to vertical gaps by the penalized metric; 1 gives plain straight-line
     * distance.
     */
    private final double heightMultiplier;
    TaskProgress progress;
    /**
     * Used only to prefix progress messages; null gives messages without a room name.
     */
    public IEgressOccupiable room;

    /**
     * Copies the agent list into the seed pool so drawing seeds never changes the caller's list.
     */
    public SizeConstrainedKMeans(List<EgressAgent> agentSet, boolean useMedoids, double heightMultiplier, Random rnd,
            IUrn<OccGroupTypeObj> groupTemplates, InfernoGetter infernoGetter, TaskProgress progress) {
        this.heightMultiplier = heightMultiplier;
        this.agents = agentSet;
        this.groupTemplates = groupTemplates;
        this.infernoGetter = infernoGetter;
        this.progress = progress;
        this.initCenters = new ArrayList<>(agentSet);
        this.rnd = rnd;
        shouldPrint = System.getProperty("debug-grouping") != null;
        if (useMedoids) {
            algorithm = CreateGroupsAction$SizeConstrainedKMeans$Algorithm.K_MEDOIDS;
            distanceMetric = DistanceMetric.ASTAR;
        } else {
            algorithm = CreateGroupsAction$SizeConstrainedKMeans$Algorithm.K_MEANS;
            distanceMetric = heightMultiplier != 0 ? DistanceMetric.EUCLIDEAN_PENALIZED_HEIGHT : DistanceMetric.EUCLIDEAN;
        }
    }

    /**
     * The returned result wraps the live cluster list and unclustered set, not copies, and the
     * snapshot is cleared afterwards, so getCurrentBestSolution returns null once the run is over.
     */
    public ClusteringResult cluster() throws CancellationException {
        if (agents.size() > PRINT_SIZE_LIMIT)
            System.out.println("Clustering " + agents.size() + " occupants...");
        // initialize() returns false only when no template draw fit; every occupant is then
        // already unclustered and no iteration or verification runs.
        boolean ok = initialize();
        if (shouldPrint)
            System.out.println("Initialization output:");
        printState(0);
        if (ok) {
            progress.check();
            boolean changed = true;
            int iterNum = 0;
            // The post-increment test allows at most 100 passes; the loop also ends after the
            // first pass that moved, swapped or reserved nothing.
            while (changed && iterNum++ < ITERATION_LIMIT) {
                progress.setMessage(room != null
                        ? String.format(Intl.intl("%s: Improving movement groups, iteration %d"), room.getName(), iterNum)
                        : String.format(Intl.intl("Improving movement groups, iteration %d"), iterNum));
                changed = iteration();
                if (shouldPrint)
                    System.out.println("Iteration " + iterNum + " finished");
                if (changed)
                    progress.check();
            }
            if (shouldPrint)
                System.out.println("Verifying clusters...");
            progress.setMessage(room != null ? String.format(Intl.intl("%s: Verifying created movement groups"), room.getName())
                    : Intl.intl("Verifying created movement groups"));
            // Runs once after improvement, so size limits relaxed by forced placements and
            // unreachable members are settled here.
            verifyClusters();
            if (shouldPrint)
                System.out.println("Clustering output:");
            printState(iterNum);
        }

        ClusteringResult res = new ClusteringResult(clusters, unclusteredOccupants);
        currentBestSolution = null;
        return res;
    }

    /**
     * One improvement pass: recentre, remeasure, then visit points in order of how much nearer
     * another cluster is. Returns true if any swap, move or new reservation happened.
     */
    private boolean iteration() {
        Set<Cluster> toRemove = null;
        for (Cluster c : clusters) {
            progress.check();
            // Centers move first so the distances remeasured below are to the new centers; a
            // cluster with no members gets a null center.
            c.updateCenter();
            if (c.center == null) {
                if (toRemove == null)
                    toRemove = new java.util.LinkedHashSet<>();
                toRemove.add(c);
            }
        }

        // Removal waits until after the loop because removing from a list while iterating it with
        // for-each throws ConcurrentModificationException.
        if (toRemove != null)
            clusters.removeAll(toRemove);

        if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
            updateDistancesParallel();
        } else {
            for (DataPoint dp : dataPoints)
                dp.updateDistances();
        }

        // Ascending by currDeltaFn: a point at 8 from its own cluster and 5 from another (delta
        // −3) is handled before one at 4 and 6 (delta +2).
        dataPoints.sort(currDeltaComparator);
        boolean changed = false;

        // The label lets a successful swap jump straight to the next point.
        outer: for (DataPoint dp : dataPoints) {
            progress.check();
            // Views are nearest first, so the nearest acceptable cluster wins.
            for (ClusterView cv : dp.clusterViews) {
                // The identity test works because updateDistances re-points currentCluster at the
                // view in the freshly built list.
                if (cv == dp.currentCluster || cv.distance == Double.POSITIVE_INFINITY)
                    continue;
                // gain is cut to at most 0 when the target has no room; swapGain ignores room,
                // since a swap leaves both cluster sizes unchanged.
                double gain = dp.gain(cv, false);
                double swapGain = dp.gain(cv, true);
                // Only members that marked themselves as wanting out are swap partners. Swapping
                // happens when the pair together gets nearer: dp gains 3, the partner loses 1
                // going back, total 2 > 0.
                for (DataPoint possibleSwap : cv.cluster.willLeave) {
                    if (swapGain + possibleSwap.gain(possibleSwap.getClusterView(dp.currentCluster.cluster), true) > 0) {
                        swap(dp, possibleSwap);
                        if (shouldPrint)
                            System.out.println("SWAP: " + dp + "<->" + possibleSwap);
                        changed = true;
                        continue outer;
                    }
                }
                // A plain move needs a free place in the target, counting reservations, and must
                // leave the source at or above its minimum size.
                if (gain > 0 && cv.cluster.canJoin(dp) && dp.currentCluster.cluster.canLeave(dp)) {
                    dp.currentCluster.cluster.removeDataPoint(dp);
                    dp.currentCluster = dp.getClusterView(cv.cluster);
                    cv.cluster.addDataPoint(dp);
                    changed = true;
                    if (shouldPrint)
                        System.out.println("TRANSFER: " + dp + " TO: " + cv.cluster.center);
                    // After a move the point stops; its other views were measured against its old
                    // cluster.
                    break;
                } else if (dp.currentCluster.cluster != dp.clusterViews.get(0).cluster
                        && !dp.currentCluster.cluster.willLeave.contains(dp)) {
                    dp.currentCluster.cluster.willLeave.add(dp);
                    dp.clusterViews.get(0).cluster.reservations.add(dp);
                    dp.reservation = dp.clusterViews.get(0).cluster;
                    // A new reservation counts as a change so the next pass can act on it.
                    changed = true;
                    if (shouldPrint)
                        System.out.println("RESERVATION: " + dp + " AT: " + dp.clusterViews.get(0).cluster.center);
                }
            }
        }
        // Taken after every pass, so an outside reader of getCurrentBestSolution sees the latest
        // completed state.
        saveCurrentBestSolution();
        return changed;
    }

    /**
     * Copies each cluster's own sets so later moves leave the snapshot alone; the DataPoints and
     * centers inside stay shared with the running search.
     */
    private void saveCurrentBestSolution() {
        List<Cluster> clustersCopy = new ArrayList<>();
        for (Cluster c : clusters)
            clustersCopy.add(c.clone());
        Set<EgressAgent> unclusteredNew = new java.util.LinkedHashSet<>(unclusteredOccupants);
        currentBestSolution = new ClusteringResult(clustersCopy, unclusteredNew);
    }

    private ClusteringResult currentBestSolution;

    /**
     * Last snapshot taken by initialize() or iteration(); null before the first and after
     * cluster() returns.
     */
    public ClusteringResult getCurrentBestSolution() {
        return currentBestSolution;
    }

    /**
     * Views are switched before membership changes; both additions are forced because each cluster
     * only regains the size it just lost. Both points then drop their leave marks and any
     * reservation, since neither wants out any more.
     */
    private void swap(DataPoint d1, DataPoint d2) {
        ClusterView c1 = d1.currentCluster;
        ClusterView c2 = d2.currentCluster;
        d1.currentCluster = d1.getClusterView(c2.cluster);
        d2.currentCluster = d2.getClusterView(c1.cluster);

        c1.cluster.removeDataPoint(d1);
        c2.cluster.removeDataPoint(d2);
        c1.cluster.addDataPoint(d2, true);
        c2.cluster.addDataPoint(d1, true);
        c1.cluster.willLeave.remove(d1);
        c2.cluster.willLeave.remove(d2);
        c1.cluster.reservations.remove(d2);
        c2.cluster.reservations.remove(d1);
        Consumer<DataPoint> removeReservation = dp -> {
            if (dp.reservation != null) {
                dp.reservation.reservations.remove(dp);
                dp.reservation = null;
            }
        };
        removeReservation.accept(d1);
        removeReservation.accept(d2);
    }

    /**
     * Returns false when no cluster could be created; otherwise every occupant ends in some
     * cluster.
     */
    private boolean initialize() {
        progress.setMessage(room != null ? String.format(Intl.intl("%s: Initializing movement groups"), room.getName())
                : Intl.intl("Initializing movement groups"));
        int numAgentsLeft = agents.size();
        clusters = new ArrayList<>();
        Map<EgressAgent, Cluster> predefinedClusterCenters = new HashMap<>();

        // Not reset on a successful draw, so failures add up over the whole loop.
        double curRetries = 0;
        while (numAgentsLeft > 0 && curRetries < MAX_NUM_RETRIES) {
            progress.check();
            OccGroupTypeObj gtObj = groupTemplates.getValue(rnd);
            GroupCreationInfo gc = gtObj.getGroupCreationData(rnd);
            ICurve pref = gc.limits().prefNumberOfMembers;
            boolean allowSmallerGroups = gc.limits().allowSmallerGroups;
            ICurve min = gc.limits().minNumberOfMembers;

            // Sampled sizes are rounded to whole members with prefSize at least 1. With smaller
            // groups allowed, minSize is the sampled minimum clamped to 1..prefSize: pref 4 and a
            // sampled min of 6 give 4, a sampled min of 0 gives 1.
            int prefSize = Math.max((int) (Math.round(pref.getValue(rnd).get(Unit.ONE))), 1);
            int minSize;

            if (allowSmallerGroups)
                minSize = Math.max(Math.min((int) Math.round(min.getValue(rnd).get(Unit.ONE)), prefSize), 1);
            else
                minSize = prefSize;

            // A draw that cannot be filled is discarded and counted; the remaining occupants are
            // still placed below, possibly by force.
            if (numAgentsLeft < minSize) {
                curRetries++;
                continue;
            }

            // Each draw lowers numAgentsLeft by at least 1, so there are never more clusters than
            // occupants and the seed pool is never empty here.
            Cluster c = new Cluster(gtObj, minSize, prefSize, gc.profilePrefCounts(), gc.profileMinCounts(), this, true);
            clusters.add(c);
            predefinedClusterCenters.put(c.center.initCentroid, c);
            // Can go negative, e.g. 2 left with prefSize 3, which ends the drawing.
            numAgentsLeft -= prefSize;
        }
        if (clusters.isEmpty()) {
            unclusteredOccupants.addAll(agents);
            return false;
        }

        dataPoints = new ArrayList<>();
        for (EgressAgent a : agents) {
            progress.check();
            DataPoint dp = new DataPoint(a, this);
            dataPoints.add(dp);
            // The seed's DataPoint becomes the center's point, which the A* metric needs for the
            // center location.
            if (predefinedClusterCenters.containsKey(a)) {
                Cluster cluster = predefinedClusterCenters.get(a);
                cluster.center.dataPoint = dp;
            }
        }

        // Needs the seed DataPoints set above, since pairs are built from center.dataPoint.
        if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
            precomputeCache();
        }

        ArrayList<DataPoint> restDataPoints = new ArrayList<DataPoint>(dataPoints);

        // getNearestCluster only returns clusters that pass canJoin, and forcing fails only for
        // existing members, so every point is placed on the first pass; forcing can push a cluster
        // past prefSize until verifyClusters trims it.
        while (!restDataPoints.isEmpty()) {
            progress.check();
            // Points whose nearest and farthest clusters differ most choose first, before near
            // clusters fill.
            restDataPoints.sort(initComparator);
            ArrayList<DataPoint> toRemove = new ArrayList<>();
            for (DataPoint dp : restDataPoints) {
                progress.check();
                Cluster cl = getNearestCluster(dp);
                boolean forceTake = false;
                if (cl == null) {
                    cl = clusters.get(rnd.nextInt(clusters.size()));
                    forceTake = true;
                }
                if (cl.addDataPoint(dp, forceTake)) {
                    dp.currentCluster = dp.getClusterView(cl);
                    toRemove.add(dp);
                }
            }
            restDataPoints.removeAll(toRemove);
        }
        saveCurrentBestSolution();
        return true;
    }

    /**
     * Fills distanceCache with the A* length from every point to every current center, computed in
     * parallel, one thread per available processor.
     */
    private void precomputeCache() {
        Set<SearchPair> requiredDistances = new HashSet<>();
        for (DataPoint d : dataPoints) {
            for (Cluster c : clusters) {
                // Collected in a set so pairs equal under SearchPair equality are submitted once.
                requiredDistances.add(new SearchPair<>(d.agent, c.center.dataPoint.agent));
            }
        }
        ExecutorService threadPool = null;
        try {
            threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            Map<SearchPair, Future<Double>> distFutures = new HashMap<>();
            for (SearchPair<EgressAgent> p : requiredDistances) {
                progress.check();
                final SearchPair<EgressAgent> pair = p;
                // The key is the pair of location points, the same key distance() builds for A*,
                // so later lookups hit these entries.
                final SearchPair cachePair = new SearchPair<>(pair.v1.getLocPoint(), pair.v2.getLocPoint());
                Future<Double> fd = threadPool.submit(() -> {
                    // The starting step is half the wider shoulder width of the two occupants, as
                    // in distance().
                    double initStep = 0.5 * Math.max(pair.v1.getGeomShoulderWidth(false).getValue(SI.METER),
                            pair.v2.getGeomShoulderWidth(false).getValue(SI.METER));
                    return getPathDistance.apply(cachePair, initStep);
                });
                distFutures.put(cachePair, fd);
            }

            for (Map.Entry<SearchPair, Future<Double>> e : distFutures.entrySet()) {
                progress.check();
                try {
                    // A failed or interrupted job is only printed and left out of the cache, so
                    // distance() computes that pair again when asked.
                    distanceCache.put(e.getKey(), e.getValue().get());
                } catch (InterruptedException | ExecutionException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            if (threadPool != null) {
                // In finally so outstanding jobs are stopped even when a progress check throws.
                threadPool.shutdownNow();
            }
        }
    }

    /**
     * Stands in for the sequential updateDistances loop on large A* runs.
     */
    private void updateDistancesParallel() {
        infernoGetter.updateClusteringDistancesParallel(dataPoints);
    }

    /**
     * Checks every cluster against A* reachability and its size limits, moving rejected occupants
     * to the unclustered set and dropping clusters that end below their minimum.
     */
    private void verifyClusters() {
        Function<Cluster, Boolean> clusterVerification = clust -> {
            // A cluster without a center point measures from its first member.
            if (clust.center.dataPoint == null)
                clust.center.dataPoint = clust.members.iterator().next();
            ClusterCenter center = clust.center;
            assert center.dataPoint != null;

            List<DataPoint> markedForRemoval = null;
            for (DataPoint dp : clust.members) {
                if (dp == center.dataPoint)
                    continue;
                // Always A*, whatever metric built the cluster: members with no route to the
                // center point become unclustered.
                if (distance(dp, clust.center, DistanceMetric.ASTAR) == Double.POSITIVE_INFINITY) {
                    if (markedForRemoval == null)
                        markedForRemoval = new ArrayList<>();
                    markedForRemoval.add(dp);
                    unclusteredOccupants.add(dp.agent);
                }
            }

            if (markedForRemoval != null) {
                clust.members.removeAll(markedForRemoval);
            }

            // Too few members left: the cluster dissolves, its members become unclustered, and
            // false marks it for removal.
            if (clust.members.size() < clust.minSize) {
                for (DataPoint dp : clust.members)
                    unclusteredOccupants.add(dp.agent);
                return false;
            }

            // Too many: the members farthest by the current metric are cut until prefSize remain,
            // e.g. six members with prefSize 4 lose the two farthest.
            if (clust.members.size() > clust.prefSize) {
                List<DataPoint> membersSorted = new ArrayList<>(clust.members);
                membersSorted.sort((d1, d2) -> (int) Math
                        .signum(d2.currentCluster.distance - d1.currentCluster.distance));
                for (int i = 0; i < membersSorted.size() - clust.prefSize; i++) {
                    DataPoint dp = membersSorted.get(i);
                    unclusteredOccupants.add(dp.agent);
                    clust.members.remove(dp);
                }
            }
            return true;
        };

        Set<Cluster> removedClusters = new HashSet<Cluster>();

        if (clusters.size() < PARALLEL_CLUSTER_COUNT) {
            for (Cluster c : clusters) {
                if (!clusterVerification.apply(c)) {
                    removedClusters.add(c);
                }
            }
        } else {
            infernoGetter.verifyClusters(clusters, clusterVerification, removedClusters);
        }

        // Removed after all checks so the list is not modified while being walked.
        clusters.removeAll(removedClusters);
    }

    /**
     * Strict < keeps the earlier cluster on ties; returns null when no cluster has room and a
     * finite distance.
     */
    private Cluster getNearestCluster(DataPoint dp) {
        double minD = Double.MAX_VALUE;
        Cluster closest = null;
        for (Cluster cl : clusters) {
            if (!cl.canJoin(dp))
                continue;
            double d = distance(dp, cl.center);
            if (d == Double.POSITIVE_INFINITY)
                continue;
            if (d < minD) {
                minD = d;
                closest = cl;
            }
        }

        return closest;
    }

    /**
     * Nearest minus farthest distance over joinable, reachable clusters, e.g. 3 and 10 give −7.
     * With no such cluster, MAX_VALUE minus −MAX_VALUE overflows to positive infinity.
     */
    private final Function<DataPoint, Double> distFn = dp -> {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Cluster cl : clusters) {
            if (!cl.canJoin(dp))
                continue;
            double d = distance(dp, cl.center);
            if (d == Double.POSITIVE_INFINITY)
                continue;
            if (d < min)
                min = d;
            if (d > max)
                max = d;
        }
        return min - max;
    };

    /**
     * Distance to the nearest other reachable cluster minus the current distance, ignoring room;
     * negative means another cluster is nearer. Requires currentCluster to be set.
     */
    private final Function<DataPoint, Double> currDeltaFn = dp -> {
        double min = Double.MAX_VALUE;
        Cluster currCluster = dp.currentCluster.cluster;
        double dist = dp.currentCluster.distance;
        for (Cluster cl : clusters) {
            if (cl == currCluster)
                continue;
            double d = distance(dp, cl.center);
            if (d == Double.POSITIVE_INFINITY)
                continue;
            if (d < min)
                min = d;
        }

        return min - dist;
    };

    /**
     * No route yields positive infinity; md is passed through to the path finder as given.
     */
    private final BiFunction<SearchPair<Point3d>, Double, Double> getPathDistance = (pts, minClearance) -> infernoGetter
            .getPathLength(pts.v1, pts.v2, minClearance, ASTAR_MAX_DIST_LIMIT, md).orElse(ASTAR_MAX_DIST);

    // Orders data points by the spread of their distances to the joinable clusters
    private final Comparator<DataPoint> initComparator = (d1, d2) -> (int) Math
            .signum(distFn.apply(d1) - distFn.apply(d2));

    /**
     * Each comparison re-evaluates currDeltaFn for both points, walking every cluster, so sorting
     * repeats distance calls that A* answers from the cache.
     */
    private final Comparator<DataPoint> currDeltaComparator = (d1, d2) -> (int) Math
            .signum(currDeltaFn.apply(d1) - currDeltaFn.apply(d2));

    private double distance(DataPoint d, ClusterCenter cc, DistanceMetric metric) {
        switch (metric) {
        case EUCLIDEAN_PENALIZED_HEIGHT:
            // Moves the center's height so the vertical gap is scaled: point at z 0, center at z
            // 3, multiplier 2 gives a center z of 6, a gap twice as large.
            Point3d cPenalized = new Point3d(cc.position);
            double deltaHeight = cc.position.z - d.agent.getLocPoint().z;
            cPenalized.z += (heightMultiplier - 1) * deltaHeight;
            return d.agent.getLocPoint().distance(cPenalized);
        case ASTAR:
            // The key is ordered: (point, center) and (center, point) are separate entries.
            SearchPair<Point3d> pts = new SearchPair<>(d.agent.getLocPoint(), cc.dataPoint.agent.getLocPoint());
            // Locked because parallel distance updates and verification share the cache; the path
            // search runs while the lock is held.
            synchronized (distanceCache) {
                if (!distanceCache.containsKey(pts)) {
                    double initStep = 0.5 * Math.max(d.agent.getGeomShoulderWidth(false).getValue(SI.METER),
                            cc.dataPoint.agent.getGeomShoulderWidth(false).getValue(SI.METER));
                    double dist = getPathDistance.apply(pts, initStep);
                    distanceCache.put(pts, dist);
                }
            }

            return distanceCache.get(pts);
        case EUCLIDEAN:
        default:
            return d.agent.getLocPoint().distance(cc.position);
        }
    }

    /**
     * Uses the metric fixed at construction.
     */
    final double distance(DataPoint d, ClusterCenter cc) {
        return distance(d, cc, distanceMetric);
    }

    /**
     * Prints one bracketed member list per cluster followed by the unclustered names.
     */
    private void printState(int iterNum) {
        if (!shouldPrint)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append(iterNum).append(": ");
        for (Cluster c : clusters) {
            sb.append("[");
            boolean first = true;
            for (DataPoint dp : c.members) {
                if (first)
                    first = false;
                else
                    sb.append(", ");
                sb.append(dp.toString());
            }
            sb.append("] ");
        }
        sb.append("\n Unclustered occupants:\n");
        for (EgressAgent a : unclusteredOccupants) {
            sb.append(a.getName() + ", ");
        }
        System.out.println(sb.toString());
    }

    /**
     * Widens bounds to half-integers so rounded samples can reach each end integer: min 2 and max
     * 5 become 1.5 and 5.5, min 2.3 becomes 2.5, max 5.7 becomes 5.5. Null and constant curves
     * pass through; the other three types keep their mean and, where present, standard deviation.
     */
    private static ICurve discretizeCurve(ICurve origInput) {
        if (origInput == null)
            return null;
        if (origInput instanceof ConstantCurve)
            return origInput;
        Unit u = origInput.getAvg().getUnit();
        double min = origInput.getMin().get(u);
        double max = origInput.getMax().get(u);
        double minFloat;
        if (min == Math.floor(min))
            minFloat = min - 0.5;
        else
            minFloat = Math.floor(min) + 0.5;
        double maxFloat = Math.floor(max) + 0.5;

        UnitDouble minD = new UnitDouble(minFloat, u);
        UnitDouble maxD = new UnitDouble(maxFloat, u);

        if (origInput instanceof UniformCurve) {
            return new UniformCurve(minD, maxD);
        } else if (origInput instanceof StdNormCurve) {
            return new StdNormCurve(minD, maxD, origInput.getAvg(), ((StdNormCurve) origInput).getStdDev());
        } else if (origInput instanceof LogNormCurve) {
            return new LogNormCurve(minD, maxD, origInput.getAvg(), ((LogNormCurve) origInput).getStdDev());
        }
        assert false;
        return null;
    }


    /** How distances from occupants to cluster centers are measured. */
    enum DistanceMetric {
        /** Straight-line distance */
        EUCLIDEAN,
        /** Straight-line distance with height differences scaled by the height multiplier */
        EUCLIDEAN_PENALIZED_HEIGHT,
        /** Length of the A* path over the navigation mesh */
        ASTAR
    }

    /** Two ends of a distance query, the key of the distance cache. Equal when both ends are equal. */
    static final class SearchPair<T> {
        final T v1, v2;

        SearchPair(T v1, T v2) {
            this.v1 = v1;
            this.v2 = v2;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof SearchPair))
                return false;
            SearchPair<?> p = (SearchPair<?>) o;
            return java.util.Objects.equals(v1, p.v1) && java.util.Objects.equals(v2, p.v2);
        }

        @Override
        public int hashCode() {
            // Order-sensitive hash, consistent with the order-sensitive equals.
            return 31 * java.util.Objects.hashCode(v1) + java.util.Objects.hashCode(v2);
        }
    }

    /** The clusters found and the occupants no cluster could take. */
    public static class ClusteringResult {
        /**
         * May be the live list of the search or a snapshot copy, depending on who built it.
         */
        public final List<Cluster> clusters;
        public final Set<EgressAgent> unClusteredOccs;

        ClusteringResult(List<Cluster> clusters, Set<EgressAgent> unClusteredOccs) {
            this.clusters = clusters;
            this.unClusteredOccs = unClusteredOccs;
        }
    }

    /** Center of a cluster: a position, and the member point at (or nearest) it. */
    static class ClusterCenter {
        /** Occupant the cluster was seeded with */
        final EgressAgent initCentroid;
        /**
         * Member the center is tied to; A* distances are measured from its location. For k-means
         * it is the member nearest the mean.
         */
        DataPoint dataPoint;
        /**
         * For k-means the mean of member locations, which need not be any occupant's location.
         */
        Point3d position;

        ClusterCenter(EgressAgent initCentroid) {
            this.initCentroid = initCentroid;
            // Copied so moving the center never moves the occupant; a null seed gives the origin.
            this.position = initCentroid != null ? new Point3d(initCentroid.getLocPoint()) : new Point3d();
        }

        ClusterCenter(DataPoint dataPoint) {
            this.initCentroid = dataPoint.agent;
            this.dataPoint = dataPoint;
            this.position = new Point3d(dataPoint.agent.getLocPoint());
        }
    }

    /** A cluster as seen from one point: the cluster and its distance. */
    static class ClusterView {
        final Cluster cluster;
        /**
         * Fixed at creation; updateDistances builds new views rather than changing these.
         */
        final double distance;

        ClusterView(Cluster cluster, double distance) {
            this.cluster = cluster;
            this.distance = distance;
        }
    }

    /** One occupant being clustered. */
    static class DataPoint {
        final EgressAgent agent;
        private final SizeConstrainedKMeans d_owner;
        /** The clusters by distance, nearest first */
        List<ClusterView> clusterViews = new ArrayList<>();
        /** View of the cluster the point is in */
        ClusterView currentCluster;
        /** Cluster in which the point has reserved a place, or null */
        Cluster reservation;

        DataPoint(EgressAgent agent, SizeConstrainedKMeans owner) {
            this.agent = agent;
            this.d_owner = owner;
        }

        /** Measures the distance to every cluster again. */
        void updateDistances() {
            // Builds a new sorted list to the current clusters, so removed clusters disappear and
            // distances match the recentred centers.
            List<ClusterView> views = new ArrayList<>(d_owner.clusters.size());
            for (Cluster c : d_owner.clusters)
                views.add(new ClusterView(c, d_owner.distance(this, c.center)));
            views.sort(Comparator.comparingDouble(v -> v.distance));
            clusterViews = views;
            if (currentCluster != null)
                currentCluster = getClusterView(currentCluster.cluster);
        }

        /** This point's view of the given cluster. */
        ClusterView getClusterView(Cluster cluster) {
            // While the list is still empty during initialization, the view is measured and
            // appended; appended views do not keep distance order.
            for (ClusterView v : clusterViews)
                if (v.cluster == cluster)
                    return v;
            ClusterView v = new ClusterView(cluster, d_owner.distance(this, cluster.center));
            clusterViews.add(v);
            return v;
        }

        /**
         * How much nearer the point gets in the given cluster (negative if farther). A move needs
         * room in the target; a swap does not, but then the point's reservation elsewhere is given
         * up, so a swap into a cluster other than the reserved one gains nothing beyond the
         * distance.
         */
        double gain(ClusterView view, boolean swap) {
            if (currentCluster == null || view == null)
                return 0;
            // Current distance 8 and target 5 give 3. For a move into a cluster without room a
            // positive gain becomes 0, while a loss is kept.
            double g = currentCluster.distance - view.distance;
            if (!swap && !view.cluster.canJoin(this))
                return Math.min(g, 0);
            return g;
        }

        @Override
        public String toString() {
            return agent.getName();
        }
    }

    /** A movement group being formed from a group template, with its size limits. */
    public static class Cluster implements Cloneable {
        final OccGroupTypeObj groupTemplate;
        final int minSize;
        final int prefSize;
        /** Members wanted per profile (null when the template does not specify profiles) */
        final Map<OccProfile, Integer> profilePrefCounts;
        final Map<OccProfile, Integer> profileMinCounts;
        private final SizeConstrainedKMeans d_owner;
        Set<DataPoint> members = new java.util.LinkedHashSet<>();
        /** Members that would rather be in another cluster */
        Set<DataPoint> willLeave = new java.util.LinkedHashSet<>();
        /** Points that reserved a place here */
        Set<DataPoint> reservations = new java.util.LinkedHashSet<>();
        ClusterCenter center;

        /**
         * @param seed when set, the cluster is seeded with a random occupant not yet used as a
         * seed; it becomes the first center.
         */
        Cluster(OccGroupTypeObj groupTemplate, int minSize, int prefSize, Map<OccProfile, Integer> profilePrefCounts,
                Map<OccProfile, Integer> profileMinCounts, SizeConstrainedKMeans owner, boolean seed) {
            this.groupTemplate = groupTemplate;
            this.minSize = minSize;
            this.prefSize = prefSize;
            this.profilePrefCounts = profilePrefCounts;
            this.profileMinCounts = profileMinCounts;
            this.d_owner = owner;
            if (seed && !owner.initCenters.isEmpty())
                center = new ClusterCenter(owner.initCenters.remove(owner.rnd.nextInt(owner.initCenters.size())));
        }

        /** Places reserved by other points are kept free for them. */
        boolean canJoin(DataPoint dp) {
            // A point already in the cluster cannot join again.
            if (members.contains(dp))
                return false;
            // Example with prefSize 4, 2 members and 2 reservations by others: 2 + 2 is not below
            // 4, so an outsider is refused; a reserving point counts only the other reservation, 3
            // < 4, and may join.
            int reservedByOthers = reservations.size() - (reservations.contains(dp) ? 1 : 0);
            return members.size() + reservedByOthers < prefSize || (reservations.contains(dp) && members.size() < prefSize);
        }

        /** True if the member may leave without taking the cluster below its minimum. */
        boolean canLeave(DataPoint dp) {
            // With minSize 2 a member of a three-member cluster may leave, of a two-member one
            // not.
            return members.contains(dp) && members.size() - 1 >= minSize;
        }

        boolean addDataPoint(DataPoint dp) {
            return addDataPoint(dp, false);
        }

        /** Adds the point if it may join, or always when forced; true if it was added. */
        boolean addDataPoint(DataPoint dp, boolean force) {
            // Force bypasses only the room check; a duplicate is always refused.
            if (members.contains(dp) || (!force && !canJoin(dp)))
                return false;
            members.add(dp);
            // Joining the reserved cluster consumes the reservation.
            if (reservations.remove(dp) && dp.reservation == this)
                dp.reservation = null;
            return true;
        }

        void removeDataPoint(DataPoint dp) {
            members.remove(dp);
            // Leaving also cancels a pending leave mark; reservations the point holds elsewhere
            // stay.
            willLeave.remove(dp);
        }

        /**
         * Moves the center to the members: their mean (and the member nearest it) for k-means,
         * the member with the least total distance to the others for k-medoids. No members leave
         * no center.
         */
        void updateCenter() {
            // A null center tells iteration() to drop the cluster.
            if (members.isEmpty()) {
                center = null;
                return;
            }
            if (d_owner.algorithm == CreateGroupsAction$SizeConstrainedKMeans$Algorithm.K_MEDOIDS) {
                DataPoint best = null;
                double bestSum = Double.POSITIVE_INFINITY;
                // Tries every member as center and sums the others' distances, so each update
                // makes n·(n−1) distance calls; on ties the earlier member wins.
                for (DataPoint cand : members) {
                    ClusterCenter cc = new ClusterCenter(cand);
                    double sum = 0;
                    for (DataPoint p : members)
                        if (p != cand)
                            sum += d_owner.distance(p, cc);
                    if (best == null || sum < bestSum) {
                        bestSum = sum;
                        best = cand;
                    }
                }
                center = new ClusterCenter(best);
            } else {
                Point3d mean = new Point3d();
                for (DataPoint p : members)
                    mean.add(p.agent.getLocPoint());
                mean.scale(1.0 / members.size());
                DataPoint nearest = null;
                // The member nearest the mean supplies the center point that A* and verification
                // need.
                for (DataPoint p : members)
                    if (nearest == null || p.agent.getLocPoint().distanceSquared(mean) < nearest.agent.getLocPoint().distanceSquared(mean))
                        nearest = p;
                ClusterCenter c = new ClusterCenter(nearest);
                // Replaces the member location set by the constructor with the mean.
                c.position = mean;
                center = c;
            }
        }

        /** The member occupants. */
        public List<EgressAgent> getMembers() {
            List<EgressAgent> out = new ArrayList<>(members.size());
            for (DataPoint p : members)
                out.add(p.agent);
            return out;
        }

        /** A copy with its own member, leave and reservation sets; the points and center are shared. */
        @Override
        public Cluster clone() {
            try {
                // Shallow copy; the fields reassigned below get their own sets.
                Cluster c = (Cluster) super.clone();
                c.members = new java.util.LinkedHashSet<>(members);
                c.willLeave = new java.util.LinkedHashSet<>(willLeave);
                c.reservations = new java.util.LinkedHashSet<>(reservations);
                return c;
            } catch (CloneNotSupportedException e) {
                // Cannot happen, since Cluster implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }
}
