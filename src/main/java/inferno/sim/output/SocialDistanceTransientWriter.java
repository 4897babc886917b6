/*
 * For each active occupant, writes one CSV row per frame with its nearest neighbour by social
 * distance and the occupants within 1, 2 and 3 metres. writeFrame runs in two passes. A parallel
 * pass searches neighbours, fills a per-frame pair-distance cache and stores each agent's
 * neighbours and nearest neighbour in lists indexed by agent ID. A sequential pass then writes the
 * rows from those results. getSocialDistance is static and is also used by
 * SocialDistanceAccumulatedWriter. open must precede writeHeader and writeFrame.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.UnorderedPair;

/**
 * This module determines how far away from other occupants every occupant is and reports the distances when
 * directed.
 */
public class SocialDistanceTransientWriter implements Closeable, Serializable
{
    static final long serialVersionUID = 1;
    /**
     * Clearance radius used both for the line-of-sight obstruction test and for the fallback path
     * search in getSocialDistance.
     */
    public static final double SD_COLLISION_RADIUS = 0.1;

    private final KB d_kb;
    private final double d_detectionRadius;
    private final SerializedOutputStream d_strmOut;
    private final CSVWriter d_out;

    public SocialDistanceTransientWriter(KB kb, double detectionRadius)
    {
        d_kb = kb;
        d_detectionRadius = detectionRadius;
        d_strmOut = new SerializedOutputStream(kb.getParams().out_sd_transient);
        d_out = new CSVWriter();
    }

    public void open(Param param) throws FileNotFoundException
    {
        d_out.open(Output.openTxtStream(d_strmOut));
    }

    @Override
    public void close() throws IOException
    {
        d_out.close();
    }

    public void writeHeader()
    {
        for (Header x : Header.values())
        {
            d_out.add(x.get());
        }

        d_out.nextRow();
        d_out.flush();
    }

    /**
     * Counts the occupants in others whose straight-line distance from occ is at most dist, and
     * joins their IDs with a space before every ID after the first. Two matches with IDs 4 and 9
     * give (2, "4 9").
     */
    private Pair<Integer, String> filterToDist(OccAgent occ, List<OccAgent> others, double dist)
    {
        StringBuilder str = new StringBuilder();

        int num = 0;
        Point3d pos = occ.getPos();
        for (OccAgent within1m : others)
        {
            if (pos.distance(within1m.getPos()) <= dist)
            {
                if (++num > 1)
                    str.append(" ");

                str.append(within1m.getId());
            }
        }

        return new Pair<>(num, str.toString());
    }

    /**
     * Returns the straight-line distance when the segment between the two locations is
     * unobstructed at SD_COLLISION_RADIUS. Otherwise it searches a mesh path from occ1's triangle
     * and point to occ2's location and returns that path's length, passing maxDist to
     * PathGen.getPath.
     */
    public static double getSocialDistance(Mesh mesh, OccAgent occ1, OccAgent occ2, double maxDist)
    {
        double distEuclid = occ1.getPos().distance(occ2.getPos());
        if (!mesh.isPathObstructed(occ1.getLoc(), occ2.getLoc(), SD_COLLISION_RADIUS, EdgeFilters.acceptAll()))
        {
            return distEuclid;
        }

        PathGen.PointGoal goal = new PathGen.PointGoal(occ2.getLoc());

        return PathGen.getPath(mesh,
            occ1.getLoc().tri,
            null, null,
            occ1.getLoc().p,
            goal,
            SD_COLLISION_RADIUS, maxDist,
            Predicates.alwaysTrue(),
            null).getLength();
    }

    public void writeFrame(double time)
    {
        // With no active agents there is no largest ID to size the lists, and largestAgent.get()
        // below would fail on an empty Optional.
        if (d_kb.getActiveAgents().isEmpty())
            return;

        final Mesh mesh = d_kb.getMesh();
        final Optional<OccAgent> largestAgent = d_kb.getActiveAgents().stream().max(Comparator.comparingInt(OccAgent::getId));

        // The lists are sized to the largest ID plus one and pre-filled with null, so each agent's
        // slot can be set by its ID. The parallel pass only replaces elements and never resizes
        // the lists. With IDs 0, 3 and 7, the lists hold 8 slots and five stay null.
        final ArrayList<List<OccAgent>> inBoundsMap = new ArrayList<>(Collections.nCopies(largestAgent.get().getId() + 1, null));
        final ArrayList<Optional<OccAgent>> closestMap = new ArrayList<>(Collections.nCopies(largestAgent.get().getId() + 1, null));

        final int numThreads = Runtime.getRuntime().availableProcessors();

        // The cache is keyed by unordered pair, so an agent and its neighbour share one distance
        // computation. It is rebuilt each frame because positions change.
        final ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> cache = new ConcurrentHashMap<>(
            d_kb.getActiveAgents().size(), 0.75f, numThreads);

        // This body is parallelized. It determines all occupant pairs within the detection radius. Use cached distances when able.
        d_kb.getActiveAgents().parallelStream().forEach(occ ->
        {
            List<OccAgent> inBounds = d_kb.findOccs(new BoundingSphere(occ.getPos(), d_detectionRadius),
                OccLocator.exclude(occ, Filters.acceptAll()),
                true);

            inBoundsMap.set(occ.getId(), inBounds);

            for (OccAgent other : inBounds)
            {
                cache.computeIfAbsent(new UnorderedPair<>(occ, other), x -> 
                    getSocialDistance(mesh, occ, other, d_detectionRadius));
            }

            // Every neighbour is already cached by the loop above. Neighbours with a distance that
            // is not finite are skipped, and an empty list gives an empty Optional.
            Optional<OccAgent> closest = inBounds.stream()
                .filter(x -> Double.isFinite(cache.get(new UnorderedPair<>(occ, x))))
                .min(Comparator.comparingDouble(x -> cache.get(new UnorderedPair<>(occ, x))));

            closestMap.set(occ.getId(), closest);
        });

        // This body is not parallelized. It formats the output. The cache, in-bounds lists, and closest occupants were calculated earlier.
        d_kb.getActiveAgents().stream().forEach(occ ->
        {
            d_out.add(time, 2);
            d_out.add(occ.getId());
            d_out.add(occ.getName());
            if (occ.getOcc().occupantGroup != null)
                d_out.add(occ.getOcc().occupantGroup.getID());

            else
                d_out.addEmpty();

            // The slot is filled only if this agent was in the parallel pass, so both passes must
            // see the same active agents.
            Optional<OccAgent> closestOcc = closestMap.get(occ.getId());
            if (closestOcc.isPresent())
            {
                d_out.add(closestOcc.get().getId());
                d_out.add(closestOcc.get().getName());
                
                // The reported distance is the social distance, which may be a path around
                // obstacles, unlike the straight-line distances used for the counts below.
                double distance = cache.get(new UnorderedPair<>(occ, closestOcc.get()));
                d_out.add(distance, 2);
            }
            
            else
            {
                d_out.addEmpty();
                d_out.addEmpty();
                d_out.addEmpty();
            }

            List<OccAgent> inBounds = inBoundsMap.get(occ.getId());

            // The counts only consider neighbours from the detection-radius search, so with a
            // radius below 3 the wider columns can't include anyone beyond that radius.
            Pair<Integer, String> within1m = filterToDist(occ, inBounds, 1);
            d_out.add(within1m.v1);
            d_out.add(within1m.v2);

            Pair<Integer, String> within2m = filterToDist(occ, inBounds, 2);
            d_out.add(within2m.v1);
            d_out.add(within2m.v2);

            Pair<Integer, String> within3m = filterToDist(occ, inBounds, 3);
            d_out.add(within3m.v1);
            d_out.add(within3m.v2);

            d_out.nextRow();
        });

        d_out.flush();
    }

    /**
     * See {@link SocialDistanceTransientWriter}
     */
    public enum Header implements Supplier<WriterIntl.ColHeaderString>
    {
        /**
         * The column order must match the values that writeFrame writes per row, thirteen in both
         * branches.
         */
        TIME(intl("Time (s)")),
        OCC_ID(intl("ID")),
        OCC_NAME(intl("Name")),
        OCC_GROUP_ID(intl("Group ID")),
        CLOSEST_ID(intl("Closest Occupant ID")),
        CLOSEST_NAME(intl("Closest Occupant Name")),
        CLOSEST_DIST(intl("Closest Occupant Distance (m)")),
        WITHIN_1M(intl("Occupants Within 1m (count)")),
        WITHIN_1M_ID(intl("Occupants Within 1m IDs")),
        WITHIN_2M(intl("Occupants Within 2m (count)")),
        WITHIN_2M_ID(intl("Occupants Within 2m IDs")),
        WITHIN_3M(intl("Occupants Within 3m (count)")),
        WITHIN_3M_ID(intl("Occupants Within 3m IDs"));

        public final WriterIntl.ColHeaderString val;

        private Header(WriterIntl.ColHeaderString val)
        {
            this.val = val;
        }

        @Override
        public String toString()
        {
            return val.toString();
        }

        @Override
        public WriterIntl.ColHeaderString get()
        {
            return val;
        }
    }
}
