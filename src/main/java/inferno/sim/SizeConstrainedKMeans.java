package inferno.sim;

import inferno.sim.path.PathGen;
import inferno.sim.path.PathGen.IPathResult;
import inferno.sim.path.PathGen.PointGoal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/** An extension of the standard k-means clustering algorithm that supports
 *  clusters with a fixed number of points in them, rather than a fixed number of clusters.
 *  Uses parallel processing to speed up execution when possible.
 */
public class SizeConstrainedKMeans {

    private static final int PARALLEL_ALL_OCCS_LIST_SIZE = 1000;
    private static final double ASTAR_MAX_DIST = Double.POSITIVE_INFINITY;
    /**
     * Passed as the A* search depth, which makes the depth effectively unbounded.
     */
    private static final double ASTAR_MAX_DIST_LIMIT = Double.MAX_VALUE;

    enum Algorithm {
        K_MEANS, K_MEDOIDS
    }

    final Algorithm algorithm;
    private final DistanceMetric distanceMetric;

    private static final int ITERATION_LIMIT = 100;
    private static final int PARALLEL_CLUSTER_COUNT = 300;

    private static final int PRINT_SIZE_LIMIT = 100;

    private final boolean shouldPrint;

    /** The pointer to the knowledge base */
    private KB kb;

    /** The occupant agents to group */
    private List<OccAgent> agents;

    /** The list of occupants who will be used to initialize centroids. */
    List<OccAgent> initCenters;

    /** The random number generator */
    Random rnd;

    /** Minimum number of occupants per group */
    private ICurve minNumberOfMembers;

    /** Preferred number of Occupants per group */
    private ICurve prefNumberOfMembers;

    /** Flag for if groups should be exactly sized or can be smaller. */
    private boolean allowSmallerGroups;

    /**
     * The set of clusters
     */
    Set<Cluster> clusters;

    private List<DataPoint> dataPoints;

    private Set<OccAgent> unclusteredOccupants = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Lookup table for links distances between occupants */
    Map<SearchPair,Double> distanceCache = new ConcurrentHashMap<>();

    private final boolean useExactCalc;

    /** The value of the multiplication factor for distances along the vertical axis. */
    private final double heightMultiplier;

    /** A flag for if we should seed the group creation with occupant type profiles, and
     * groups should prefer to take occupants from the profile they were seeded from. */
    private final boolean useProfileDist;

    /** A map giving the number of members per occupant type for each profile that should be used to initialize groups
     * if an appropriate group type is specified. */
    private final Map<OccProfileSim, OccGroupType.GroupCreationData> profileMap;


    /** Constructor */
    public SizeConstrainedKMeans(KB kb, List<OccAgent> agents, ICurve minMembers, ICurve prefMembers, boolean allowSmallerGroups, boolean useExactCalc, double heightMultiplier, Random rnd, boolean useProfileDist, Map<OccProfileSim, OccGroupType.GroupCreationData> profileMap) {
        this.kb = kb;
        this.allowSmallerGroups = allowSmallerGroups;
        this.useExactCalc = useExactCalc;
        this.heightMultiplier = heightMultiplier;
        this.useProfileDist = useProfileDist;
        this.profileMap = discretizeCurves(profileMap);

        // Copies, so that changes made here never touch the caller's list.
        this.agents = new ArrayList<>(agents);
        this.initCenters = new ArrayList<>(agents);
        this.minNumberOfMembers = discretizeCurve(minMembers);
        this.prefNumberOfMembers = discretizeCurve(prefMembers);
        this.rnd = rnd;

        // Any value of the debug-grouping property turns on debug output.
        shouldPrint = System.getProperty("debug-grouping") != null;

        // A* distance is measured to the center occupant's location, so exact calculation uses
        // medoids, which are real points. Otherwise centers are free positions with straight-line
        // distance.
        if (useExactCalc) {
            algorithm = Algorithm.K_MEDOIDS;
            distanceMetric = DistanceMetric.ASTAR;
        } else {
            algorithm = Algorithm.K_MEANS;
            distanceMetric = heightMultiplier != 0.0 ? DistanceMetric.EUCLIDEAN_PENALIZED_HEIGHT : DistanceMetric.EUCLIDEAN;
        }
    }


    /**
     * Main worker method for our modified version of the kmeans algorithm. Uses A*
     * distances when exact calculation is requested.
     */
    public ClusteringResult cluster() {
        // Shown for large runs even without the debug property.
        if (agents.size() > PRINT_SIZE_LIMIT) System.out.println("Clustering " + agents.size() + " occupants...");

        initialize();

        boolean clustersChanged = true;
        int i = 0;
        // When the limit stops the loop, i ends at 101, and that value is what printState
        // receives.
        while (clustersChanged && i++ < ITERATION_LIMIT) { // Limit to 100 iterations of the algorithm
            clustersChanged = iteration();
            if (shouldPrint) System.out.println("Iteration " + i + " finished");
        }

        // Do some verification and cleanup
        if (shouldPrint) System.out.println("Verifying clusters...");
        verifyClusters();

        if (shouldPrint) System.out.println(kb.getCurrentSimTime() + ": Clustering output:");
        printState(i);

        return new ClusteringResult(clusters, unclusteredOccupants);
    }


    /**
     * Helper method for the main worker {@link #cluster()}. Runs one step of the k-means algorithm.
     * @return True if clusters were changed, False otherwise.
     */
    private boolean iteration() {
        // Update the centers of the clusters as necessary
        Set<Cluster> clustersToRemove = null;
        for (Cluster cluster : clusters) {
            cluster.updateCenter();

            if (cluster.center == null) {   // Empty cluster, delete it
                if (clustersToRemove == null) clustersToRemove = new LinkedHashSet<>();
                clustersToRemove.add(cluster);
            }
        }
        // Remove all clusters marked for deletion now that we're not iterating over the set
        if (clustersToRemove != null) clusters.removeAll(clustersToRemove);

        // Get the distances for all data points if they are using the cache
        if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
            updateDistancesParallel();
        } else {
            // Get the distances for all data points if they are using the cache
            for (DataPoint dataPoint : dataPoints) {
                dataPoint.updateDistances();
            }
        }

        boolean clustersChanged = false;
        // Points whose best alternative is much closer than their current cluster are visited
        // first.
        dataPoints.sort(currDeltaComparator);

        for (DataPoint dataPoint : dataPoints) {
            viewLoop:
            for (ClusterView view : dataPoint.clusterViews) {

                // Don't compare clusters when they can't physically join
                if (view == dataPoint.currentCluster || view.distance == Double.POSITIVE_INFINITY) continue;

                double gain = dataPoint.gain(view);

                // Check if any members of the other cluster have a swap with us
                for (DataPoint otherPoint : view.cluster.willLeave) {
                    // A swap is accepted when the two gains together are positive, even if one
                    // side alone loses. Both clusters must allow the exchange.
                    if (gain + otherPoint.gain(otherPoint.getClusterView(dataPoint.currentCluster.cluster)) > 0) {
                        if (view.cluster.canSwap(dataPoint, otherPoint) && dataPoint.currentCluster.cluster.canSwap(dataPoint, otherPoint)) {
                            swap(dataPoint, otherPoint);
                            clustersChanged = true;
                            continue viewLoop;
                        }
                    }
                }

                // Could not find a swap, check if we can just switch clusters
                if (gain > 0) {
                    // A plain move needs both join and leave permission, which keeps both clusters
                    // within their size rules.
                    if (view.cluster.canJoin(dataPoint) && dataPoint.currentCluster.cluster.canLeave(dataPoint)) {
                        dataPoint.currentCluster.cluster.removeDataPoint(dataPoint);
                        dataPoint.currentCluster = dataPoint.getClusterView(view.cluster);
                        view.cluster.addDataPoint(dataPoint);
                        clustersChanged = true;
                        continue;
                    }
                }

                // Could not swap, mark ourselves as wanting to leave
                if (dataPoint.currentCluster.cluster != dataPoint.clusterViews.get(0).cluster && !dataPoint.currentCluster.cluster.willLeave.contains(dataPoint)) {
                    dataPoint.currentCluster.cluster.willLeave.add(dataPoint);
                }
            }
        }

        return clustersChanged;
    }


    /**
     * Each point's currentCluster must be switched to its view of the other cluster. The points
     * are then moved and dropped from their old cluster's willLeave list.
     */
    private void swap(DataPoint dataPointA, DataPoint dataPointB) {
        ClusterView cvA = dataPointA.currentCluster;
        ClusterView cvB = dataPointB.currentCluster;

        dataPointA.currentCluster = dataPointA.getClusterView(cvB.cluster);
        dataPointB.currentCluster = dataPointB.getClusterView(cvA.cluster);

        cvA.cluster.removeDataPoint(dataPointA);
        cvB.cluster.removeDataPoint(dataPointB);

        cvA.cluster.addDataPoint(dataPointB);
        cvB.cluster.addDataPoint(dataPointA);

        cvA.cluster.willLeave.remove(dataPointA);
        cvB.cluster.willLeave.remove(dataPointB);
    }

    /**
     * Helper method for the main worker {@link #cluster()}. Does the initial seeding of clusters for the algorithm.
     */
    private void initialize() {
        // Initialize values
        int numOccupants = agents.size();
        int numOccupantsRemaining = numOccupants;

        // Create the clusters and end up with a map of the occupants which are the first members of each cluster
        clusters = new LinkedHashSet<>();
        Map<OccAgent, Cluster> initCenterAndClusters = new HashMap<>();

        if (!useProfileDist) {

            // Clusters are added until their preferred sizes cover all occupants, so the last one
            // may have room for more than remain.
            while (numOccupantsRemaining > 0) {
                // get the group size randomly from the distribution
                int prefSize = (int) Math.round(prefNumberOfMembers.getValue(rnd).get(Unit.ONE));
                // When smaller groups are not allowed, the minimum equals the preferred size, so
                // groups must be filled exactly.
                int minSize = allowSmallerGroups ? (int) Math.round(minNumberOfMembers.getValue(rnd).get(Unit.ONE)) : prefSize;

                // Create the new cluster
                Cluster cluster = new Cluster(minSize, prefSize, null);
                clusters.add(cluster);

                // Create the mapping between this occupant and its cluster
                initCenterAndClusters.put(cluster.center.initCentroid, cluster);

                numOccupantsRemaining -= prefSize;
            }

        } else {

            Map<OccProfileSim, Integer> remainingInProfile = new LinkedHashMap<>();
            for (OccAgent occ : agents) {
                // Counts the agents in each parent profile.
                remainingInProfile.compute(occ.getOcc().parentProfile, (sim1, integer) -> {
                    if (integer == null) return 1;
                    else return integer + 1;
                });
            }

            boolean maxFillable = true;

            final int numProfiles = remainingInProfile.size();

            while (maxFillable && !initCenters.isEmpty()) {
                Map<OccProfileSim, ClusterProfileData> spawnMap = null;
                int currClusterMax = 0;
                int currClusterMin = 0;

                assert profileMap != null;
                spawnMap = new LinkedHashMap<>();

                for (OccProfileSim profile : profileMap.keySet()) {
                    ClusterProfileData pd = new ClusterProfileData(profileMap.get(profile), rnd, profile, remainingInProfile);
                    currClusterMin += pd.getMinSafe();
                    // Takes this cluster's preferred draw out of the profile's remaining count and
                    // removes the profile once it is used up. For example, a profile with 5
                    // occupants and 2 per cluster goes 5, 3, 1, then is removed on the third
                    // cluster.
                    remainingInProfile.computeIfPresent(profile, (sim1, integer) -> {
                        if (integer > pd.prefNumberOfMembers) {
                            return integer - pd.prefNumberOfMembers;
                        } else return null;
                    });
                    currClusterMax += pd.prefNumberOfMembers;
                    spawnMap.put(profile, pd);
                }
                // Seeding stops after the first cluster that exhausts any profile.
                maxFillable = remainingInProfile.size() == numProfiles;

                // No cluster is made when every profile drew zero members.
                if (currClusterMax > 0) {
                    Cluster cluster = new Cluster(currClusterMin, currClusterMax, spawnMap);

                    clusters.add(cluster);
                    initCenterAndClusters.put(cluster.center.initCentroid, cluster);
                }

            }
        }

        // Now that we have all the clusters and know which occupants are the initial centers, create all the DataPoints
        dataPoints = new ArrayList<>();
        for (OccAgent mem : agents) {
            DataPoint dataPoint = new DataPoint(mem);
            dataPoints.add(dataPoint);
            if (initCenterAndClusters.containsKey(mem)) {
                Cluster cluster = initCenterAndClusters.get(mem);
                cluster.center.dataPoint = dataPoint;
            }
        }

        // Do the initial assignments of points to clusters as input by the clusters
        // Get all views.distances for all data points if they are using the cache...
        if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
            precomputeCache();
        }

        List<DataPoint> dataPointsRemaining = new ArrayList<>(dataPoints);

        // Repeats until every point is either placed or marked unclustered. A point rejected by
        // addDataPoint is retried in the next pass. The list is re-sorted each pass because filled
        // clusters change which ones can be joined.
        while (!dataPointsRemaining.isEmpty()) {
            dataPointsRemaining.sort(initComparator);
            List<DataPoint> dataPointsRemoved = new ArrayList<>();
            for (DataPoint dataPoint : dataPointsRemaining) {
                Cluster nearestCluster = getNearestCluster(dataPoint);

                if (nearestCluster == null) {
                    unclusteredOccupants.add(dataPoint.agent);
                    dataPointsRemoved.add(dataPoint);
                    // Dropped from dataPoints so the iterations never consider it.
                    dataPoints.remove(dataPoint);
                    continue;
                }

                if (nearestCluster.addDataPoint(dataPoint)) { // True if it was able to assign the point to a cluster
                    // mark it removed from the collection of data points left to be processed
                    dataPoint.currentCluster = dataPoint.getClusterView(nearestCluster);
                    dataPointsRemoved.add(dataPoint);
                }
            }

            dataPointsRemaining.removeAll(dataPointsRemoved);
        }
    }

    final BiFunction<SearchPair, Double, Double> getAStarDistance = (searchPair, maxSearchDistance) -> {
        double maxSearchDepth = ASTAR_MAX_DIST_LIMIT;

        PointGoal goal = new PointGoal(searchPair.t2);
        IPathResult res = PathGen.getPath(kb.getMesh(), searchPair.t1.tri, null, null,
                searchPair.t1.p, goal, maxSearchDistance, maxSearchDepth,
                ch->true,  // changes are ignored here
                null
        );

        // No path gives +Infinity, which every caller treats as unreachable.
        return (res.isSuccessful() ? res.getLength() : Double.POSITIVE_INFINITY);
    };

    private void precomputeCache() {
        MTListProcessor proc = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC,kb.getThreadPool());
        proc.setList(dataPoints);
        try {
            proc.process((g, idx, total) -> {
                DataPoint point = (DataPoint) g;
                for (Cluster cluster : clusters) {
                    DataPoint centerPoint = cluster.center.dataPoint;
                    SearchPair searchPair = new SearchPair(point.agent.getLoc(), centerPoint.agent.getLoc());

                    if (!distanceCache.containsKey(searchPair)) {
                        // The larger of the two occupants' geometry radii is passed as the search
                        // distance.
                        double maxSearchDistance = Math.max(point.agent.getGeometryRadius(), centerPoint.agent.getGeometryRadius());
                        double aStarDist = getAStarDistance.apply(searchPair, maxSearchDistance);
                        distanceCache.put(searchPair, aStarDist);
                    }
                }
            });
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    private void updateDistancesParallel() {
        MTListProcessor proc = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC,kb.getThreadPool());
        proc.setList(dataPoints);
        try {
            proc.process((g,idx,total) -> ((DataPoint)g).updateDistances());
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    private void verifyClusters() {
        Function<Cluster, Boolean> verifyCluster = c -> {
            // A center without a data point falls back to the first member.
            if (c.center.dataPoint == null) c.center.dataPoint = c.members.iterator().next();
            ClusterCenter center = c.center;

            assert center.dataPoint != null;

            List<DataPoint> pointsToRemove = null;
            for (DataPoint point : c.members) {
                if (point == center.dataPoint) continue;
                // Always checked by A* whatever the metric, so members with no path to the center
                // become unclustered.
                double dist = distance(point, c.center, DistanceMetric.ASTAR);
                if (dist == Double.POSITIVE_INFINITY) {
                    if (pointsToRemove == null) pointsToRemove = new ArrayList<>();
                    pointsToRemove.add(point);
                    unclusteredOccupants.add(point.agent);
                }
            }

            if (pointsToRemove != null) for (DataPoint point : pointsToRemove) c.removeDataPoint(point);

            // A cluster below its minimum size is dissolved, and all its remaining members become
            // unclustered.
            if (c.members.size() < c.minSize) {
                for (DataPoint point : c.members) unclusteredOccupants.add(point.agent);
                return false;
            }

            if (c.profileMap != null) {
                for (OccProfileSim profile : c.profileMap.keySet()) {
                    Integer minSafeInProfile = c.profileMap.get(profile).getMinSafe();

                    if (minSafeInProfile == null) continue;
                    Integer numUsedFromProfile = c.usedProfiles.getOrDefault(profile, 0);

                    // Every profile's safe minimum must be met, or the whole cluster is dissolved.
                    if (numUsedFromProfile < minSafeInProfile) {
                        for (DataPoint point : c.members) unclusteredOccupants.add(point.agent);
                        return false;
                    }
                }
            }
            return true;
        };
        Set<Cluster> removedCost = Collections.synchronizedSet(new HashSet<>());
        // Clusters are verified in parallel only from 300 clusters upward.
        if (clusters.size() < PARALLEL_CLUSTER_COUNT) {
            for (Cluster c : clusters) if (!verifyCluster.apply(c)) removedCost.add(c);
        } else {
            MTListProcessor proc = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC,kb.getThreadPool());
            proc.setList(new ArrayList<>(clusters));
            try {
                proc.process((g,idx,total) -> {
                   if (!verifyCluster.apply((Cluster) g)) removedCost.add((Cluster) g);
                });
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        clusters.removeAll(removedCost);
    }

    /**
     * Helper method for the main worker {@link #cluster()}. Chooses the nearest cluster
     * that the data point can join.
     *
     * @return the nearest cluster. Can be null if no valid cluster was found.
     */
    private Cluster getNearestCluster(DataPoint dataPoint) {
        Cluster nearestCluster = null;
        double currMinCost = Double.MAX_VALUE;
        for (Cluster cluster : clusters) {
            if (!cluster.canJoin(dataPoint)) continue;
            // Clusters at +Infinity are unreachable and skipped, so null is returned when no
            // cluster is both joinable and reachable.
            double dist = distance(dataPoint, cluster.center);
            if (dist == Double.POSITIVE_INFINITY) continue;

            if (dist < currMinCost) {
                currMinCost = dist;
                nearestCluster = cluster;
            }

        }

        return nearestCluster;
    }


    private double distance(DataPoint p, ClusterCenter c, DistanceMetric distanceMetric) {
        switch (distanceMetric) {
            default:
                return p.agent.getPos().distance(c.position);
            case EUCLIDEAN_PENALIZED_HEIGHT:
                Point3d center = new Point3d(c.position);
                double heightDiff = c.position.z - p.agent.getPos().z;
                // Shifts the center vertically so the height gap is scaled by heightMultiplier.
                // For example, with the point at z=0, the center at z=3 and a multiplier of 2, the
                // shifted center sits at z=6. A multiplier of 1 gives plain Euclidean distance.
                center.z += heightDiff * (heightMultiplier - 1);
                return p.agent.getPos().distance(center);
            case ASTAR:
                SearchPair searchPair = new SearchPair(p.agent.getLoc(), c.dataPoint.agent.getLoc());
                // The check and the fill run under the lock because updateDistancesParallel
                // reaches this from several threads.
                synchronized (distanceCache) {
                    if (!distanceCache.containsKey(searchPair)) {
                        double d = Math.max(p.agent.getGeometryRadius(), c.dataPoint.agent.getGeometryRadius());
                        distanceCache.put(searchPair, getAStarDistance.apply(searchPair, d));
                    }
                }
                return distanceCache.get(searchPair);
        }
    }

    final double distance(DataPoint p, ClusterCenter c) {
        return distance(p, c, distanceMetric);
    }

    /**
     * Print the current state of clusters. Each cluster is in brackets ( [] ), while
     * each data point within the cluster is split by commas.
     *
     * @param numIterations the number of iterations that have been performed.
     */
    private void printState(int numIterations) {
        if (!shouldPrint) return;
        StringBuilder sb = new StringBuilder();
        sb.append(numIterations).append(": ");

        for (Cluster c : clusters) {
            sb.append("[");
            boolean first = true;
            for (DataPoint p : c.members) {
                if (first) first = false;
                else sb.append(", ");

                sb.append(p.toString());
            }
            sb.append("] ");
        }

        sb.append("\n Unclustered occupants:\n");
        for (OccAgent occ : unclusteredOccupants) sb.append(occ.getName()).append(", ");

        System.out.println(sb.toString());
    }


    private final Function<DataPoint, Double> distFn = dp -> {
        double minCost = Double.MAX_VALUE;
        double maxCost = -Double.MAX_VALUE;
        for (Cluster c : clusters) {
            if (!c.canJoin(dp)) continue;
            double dist = distance(dp, c.center);
            if (dist == Double.POSITIVE_INFINITY) continue;
            if (dist < minCost) minCost = dist;
            if (dist > maxCost) maxCost = dist;
        }

        // The nearest reachable cluster distance minus the farthest one, so it is never positive.
        // Points with the widest spread sort first in the initial assignment. It is 0 when only
        // one cluster is reachable. With none reachable it overflows to +Infinity, so those points
        // sort last.
        return minCost - maxCost;
    };

    private final Function<DataPoint, Double> currDeltaFn = dp -> {
        double deltaCost = Double.MAX_VALUE;
        Cluster currClust = dp.currentCluster.cluster;
        double currCost = dp.currentCluster.distance;
        for (Cluster c : clusters) {
            if (c == currClust) continue;
            double dist = distance(dp, c.center);
            if (dist == Double.POSITIVE_INFINITY) continue;
            if (dist < deltaCost) deltaCost = dist;
        }

        // The nearest other cluster minus the current distance. A negative value means another
        // cluster is already closer, so those points are handled first. With no other reachable
        // cluster the result stays near Double.MAX_VALUE.
        return deltaCost - currCost;
    };

    /**
     * Math.signum maps the double difference to -1, 0 or 1 before the int cast, so large or
     * fractional differences are not truncated to 0 or overflowed.
     */
    private final Comparator<DataPoint> initComparator = (dp1,dp2) -> (int) Math.signum(distFn.apply(dp1) - distFn.apply(dp2));
    private final Comparator<DataPoint> currDeltaComparator = (dp1,dp2) -> (int) Math.signum(currDeltaFn.apply(dp1) - currDeltaFn.apply(dp2));

    private static ICurve discretizeCurve(ICurve curve) {
        if (curve == null) {
            return null;
        }
        // Constant curves don't need to be discretized!
        if (curve instanceof ConstantCurve) {
            return curve;
        }

        // Other curves need to ensure it will only take discrete values
        Unit unit = curve.getAvg().getUnit();
        double minVal = curve.getMin().get(unit);
        double maxVal = curve.getMax().get(unit);

        // Widens the bounds by half a unit so that rounding a sample lands on whole member counts.
        // For example, min 2 and max 5 become 1.5 and 5.5, while a fractional min of 2.3 becomes
        // 2.5, so no value below 3 is produced.
        double newMin = (minVal == Math.floor(minVal)) ? minVal-0.5 : Math.floor(minVal) + 0.5;
        double newMax = Math.floor(maxVal) + 0.5;

        UnitDouble min = new UnitDouble(newMin, unit);
        UnitDouble max = new UnitDouble(newMax, unit);

        if (curve instanceof UniformCurve) {
            return new UniformCurve(min, max);
        } else if (curve instanceof StdNormCurve) {
            StdNormCurve normalCurve = (StdNormCurve) curve;

            // Rebuilt with the same mean and standard deviation, but with the widened bounds.
            return new StdNormCurve(min, max, curve.getAvg(), normalCurve.getStdDev());
        } else if (curve instanceof LogNormCurve) {
            LogNormCurve logNormCurve = (LogNormCurve) curve;

            return new LogNormCurve(min, max, curve.getAvg(), logNormCurve.getStdDev());
        } else {
            // Only uniform, normal, log-normal and constant curves are handled. Any other type
            // returns null.
            assert false;
            return null;
        }
    }

    private Map<OccProfileSim, OccGroupType.GroupCreationData> discretizeCurves(Map<OccProfileSim, OccGroupType.GroupCreationData> profileDataMap) {
        if (profileDataMap == null) {
            return null;
        }
        Map<OccProfileSim, OccGroupType.GroupCreationData> mappedMap = new LinkedHashMap<>();
        for (OccProfileSim profile : profileDataMap.keySet()) {
            OccGroupType.GroupCreationData creationData = profileDataMap.get(profile);
            ICurve prefMemChart = discretizeCurve(creationData.prefNumberOfMembers);
            ICurve minMemChart = discretizeCurve(creationData.minNumberOfMembers);
            mappedMap.put(profile, new OccGroupType.GroupCreationData(prefMemChart, creationData.allowSmallerGroups, minMemChart));
        }
        return mappedMap;
    }

    /** How distances from occupants to cluster centers are measured */
    enum DistanceMetric {
        /** Straight-line distance */
        EUCLIDEAN,
        /** Straight-line distance with height differences scaled by the height multiplier */
        EUCLIDEAN_PENALIZED_HEIGHT,
        /** Length of the A* path over the navigation mesh */
        ASTAR
    }

    /** Start and end of an A* distance query, the key of the distance cache */
    static final class SearchPair {
        final inferno.data2.TriPoint t1, t2;

        SearchPair(inferno.data2.TriPoint t1, inferno.data2.TriPoint t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SearchPair)) return false;
            SearchPair p = (SearchPair) o;
            return t1.tri == p.t1.tri && t2.tri == p.t2.tri && t1.p.equals(p.t1.p) && t2.p.equals(p.t2.p);
        }

        @Override
        public int hashCode() {
            return 31 * t1.p.hashCode() + t2.p.hashCode();
        }
    }

    /** The clusters found and the occupants no cluster could take */
    public static class ClusteringResult {
        public final Set<Cluster> clusters;
        public final Set<OccAgent> unClusteredOccs;

        ClusteringResult(Set<Cluster> clusters, Set<OccAgent> unClusteredOccs) {
            this.clusters = clusters;
            this.unClusteredOccs = unClusteredOccs;
        }
    }

    /** How many members of one profile a cluster takes, drawn from the profile's group sizes */
    public static class ClusterProfileData {
        public final OccProfileSim profile;
        public final int prefNumberOfMembers;
        public final int minNumberOfMembers;
        public final boolean allowSmallerGroups;
        /** Occupants of the profile not yet promised to a cluster when this one was made */
        private final int d_remaining;

        ClusterProfileData(OccGroupType.GroupCreationData data, Random rnd, OccProfileSim profile,
                Map<OccProfileSim, Integer> remainingInProfile) {
            this.profile = profile;
            this.allowSmallerGroups = data.allowSmallerGroups;
            this.prefNumberOfMembers = data.prefNumberOfMembers == null ? 0
                    : Math.max(0, (int) Math.round(data.prefNumberOfMembers.getValue(rnd).get(Unit.ONE)));
            // Without smaller groups the minimum is the preferred count.
            this.minNumberOfMembers = (!allowSmallerGroups || data.minNumberOfMembers == null) ? prefNumberOfMembers
                    : Math.max(0, Math.min(prefNumberOfMembers,
                            (int) Math.round(data.minNumberOfMembers.getValue(rnd).get(Unit.ONE))));
            this.d_remaining = remainingInProfile.getOrDefault(profile, 0);
        }

        /** The minimum, limited to the occupants of the profile that are left to take */
        public Integer getMinSafe() {
            return Math.min(minNumberOfMembers, d_remaining);
        }
    }

    /** Center of a cluster: a position, and the member point nearest it */
    static class ClusterCenter {
        /** Occupant the cluster was seeded with (null if none was left) */
        final OccAgent initCentroid;
        DataPoint dataPoint;
        Point3d position;

        ClusterCenter(OccAgent initCentroid) {
            this.initCentroid = initCentroid;
            this.position = initCentroid != null ? new Point3d(initCentroid.getPos()) : new Point3d();
        }

        ClusterCenter(DataPoint dataPoint) {
            this.initCentroid = dataPoint.agent;
            this.dataPoint = dataPoint;
            this.position = new Point3d(dataPoint.agent.getPos());
        }
    }

    /** One occupant being clustered */
    class DataPoint {
        final OccAgent agent;
        /** The clusters by distance, nearest first */
        List<ClusterView> clusterViews = new ArrayList<>();
        /** View of the cluster the point is in */
        ClusterView currentCluster;

        DataPoint(OccAgent agent) {
            this.agent = agent;
        }

        /** Measures the distance to every cluster again */
        void updateDistances() {
            List<ClusterView> views = new ArrayList<>(clusters.size());
            for (Cluster c : clusters) {
                views.add(new ClusterView(c, distance(this, c.center)));
            }
            views.sort(Comparator.comparingDouble(v -> v.distance));
            clusterViews = views;
            if (currentCluster != null) {
                currentCluster = getClusterView(currentCluster.cluster);
            }
        }

        /** This point's view of the given cluster */
        ClusterView getClusterView(Cluster cluster) {
            for (ClusterView v : clusterViews) {
                if (v.cluster == cluster) return v;
            }
            ClusterView v = new ClusterView(cluster, distance(this, cluster.center));
            clusterViews.add(v);
            return v;
        }

        /** How much nearer the point gets by moving to the given cluster (negative if farther) */
        double gain(ClusterView view) {
            return currentCluster.distance - view.distance;
        }

        OccProfileSim profile() {
            return agent.getOcc().parentProfile;
        }

        @Override
        public String toString() {
            return agent.getName();
        }
    }

    /** A cluster as seen from one point: the cluster and its distance */
    static class ClusterView {
        final Cluster cluster;
        final double distance;

        ClusterView(Cluster cluster, double distance) {
            this.cluster = cluster;
            this.distance = distance;
        }
    }

    /** A group being formed, with its size limits */
    public class Cluster {
        final int minSize;
        final int prefSize;
        /** Members wanted per profile, or null if profiles do not matter */
        public final Map<OccProfileSim, ClusterProfileData> profileMap;
        /** Members taken per profile */
        final Map<OccProfileSim, Integer> usedProfiles = new LinkedHashMap<>();
        final Set<DataPoint> members = new LinkedHashSet<>();
        /** Members that would rather be in another cluster */
        final Set<DataPoint> willLeave = new LinkedHashSet<>();
        ClusterCenter center;

        Cluster(int minSize, int prefSize, Map<OccProfileSim, ClusterProfileData> profileMap) {
            this.minSize = minSize;
            this.prefSize = prefSize;
            this.profileMap = profileMap;
            this.center = new ClusterCenter(takeInitCentroid());
        }

        /** Takes a random seed occupant, of a profile the cluster wants if there is one */
        private OccAgent takeInitCentroid() {
            if (initCenters.isEmpty()) return null;
            List<Integer> candidates = new ArrayList<>();
            if (profileMap != null) {
                for (int i = 0; i < initCenters.size(); i++) {
                    ClusterProfileData pd = profileMap.get(initCenters.get(i).getOcc().parentProfile);
                    if (pd != null && pd.prefNumberOfMembers > 0) candidates.add(i);
                }
            }
            int ix = candidates.isEmpty() ? rnd.nextInt(initCenters.size()) : candidates.get(rnd.nextInt(candidates.size()));
            return initCenters.remove(ix);
        }

        private int used(OccProfileSim p) {
            return usedProfiles.getOrDefault(p, 0);
        }

        private boolean profileHasRoom(DataPoint dp) {
            if (profileMap == null) return true;
            ClusterProfileData pd = profileMap.get(dp.profile());
            return pd != null && used(dp.profile()) < pd.prefNumberOfMembers;
        }

        private boolean profileCanLose(DataPoint dp) {
            if (profileMap == null) return true;
            ClusterProfileData pd = profileMap.get(dp.profile());
            return pd == null || used(dp.profile()) - 1 >= pd.getMinSafe();
        }

        /** True if the point may join: the cluster and the point's profile share have room */
        boolean canJoin(DataPoint dp) {
            return !members.contains(dp) && members.size() < prefSize && profileHasRoom(dp);
        }

        /** True if the member may leave without taking the cluster below its minimums */
        boolean canLeave(DataPoint dp) {
            return members.contains(dp) && members.size() - 1 >= minSize && profileCanLose(dp);
        }

        /**
         * True if one of the two points, a member, may be exchanged for the other: the size
         * stays the same, so only the profile shares matter.
         */
        boolean canSwap(DataPoint a, DataPoint b) {
            DataPoint leaving = members.contains(a) ? a : b;
            DataPoint joining = leaving == a ? b : a;
            if (!members.contains(leaving) || members.contains(joining)) return false;
            if (profileMap == null || leaving.profile() == joining.profile()) return true;
            return profileHasRoom(joining) && profileCanLose(leaving);
        }

        /** Adds the point if it may join; true if it was added */
        boolean addDataPoint(DataPoint dp) {
            if (members.contains(dp) || members.size() >= prefSize) return false;
            if (profileMap != null && !profileMap.containsKey(dp.profile())) return false;
            members.add(dp);
            usedProfiles.merge(dp.profile(), 1, Integer::sum);
            return true;
        }

        void removeDataPoint(DataPoint dp) {
            if (members.remove(dp)) {
                usedProfiles.computeIfPresent(dp.profile(), (p, n) -> n > 1 ? n - 1 : null);
            }
            willLeave.remove(dp);
        }

        /**
         * Moves the center to the members: their mean for k-means, the member with the least
         * total distance to the others for k-medoids. No members leave no center.
         */
        void updateCenter() {
            if (members.isEmpty()) {
                center = null;
                return;
            }
            if (algorithm == Algorithm.K_MEDOIDS) {
                DataPoint best = center != null ? center.dataPoint : null;
                double bestSum = Double.POSITIVE_INFINITY;
                for (DataPoint cand : members) {
                    ClusterCenter cc = new ClusterCenter(cand);
                    double sum = 0;
                    for (DataPoint p : members) {
                        if (p != cand) sum += distance(p, cc);
                    }
                    if (sum < bestSum) {
                        bestSum = sum;
                        best = cand;
                    }
                }
                if (best == null || !members.contains(best)) best = members.iterator().next();
                center = new ClusterCenter(best);
            } else {
                Point3d mean = new Point3d();
                for (DataPoint p : members) mean.add(p.agent.getPos());
                mean.scale(1.0 / members.size());
                DataPoint nearest = null;
                for (DataPoint p : members) {
                    if (nearest == null || p.agent.getPos().distanceSquared(mean) < nearest.agent.getPos().distanceSquared(mean)) {
                        nearest = p;
                    }
                }
                ClusterCenter c = new ClusterCenter(nearest);
                c.position = mean;
                center = c;
            }
        }

        /** The member occupants */
        public List<OccAgent> getMembers() {
            List<OccAgent> out = new ArrayList<>(members.size());
            for (DataPoint p : members) out.add(p.agent);
            return out;
        }

        public int getMinSize() {
            return minSize;
        }

        public int getPrefSize() {
            return prefSize;
        }
    }
}
