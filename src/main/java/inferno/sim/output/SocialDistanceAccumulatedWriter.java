/*
 * Accumulates, for each occupant, how many simulated seconds each other occupant has spent within
 * the detection radius, measured by social distance. It then writes one CSV row per occupant with
 * the longest contact and how many contacts reached 60 and 300 seconds. Each update call adds to
 * d_data and d_lastUpdate from the currently active agents, and writeOuptut writes those totals as
 * they stand. open must run before writeHeader and writeOuptut, because both write through d_out.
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

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.UnorderedPair;

public class SocialDistanceAccumulatedWriter implements Closeable, Serializable
{
    static final long serialVersionUID = 1;
    /**
     * Minimum simulated seconds between two counted updates of one agent, unless the update is
     * forced; the whole elapsed interval is credited at once.
     */
    private static final double UPDATE_INTERVAL = 0.5;

    private final KB d_kb;
    private final double d_detectionRadius;
    /**
     * Per agent, the accumulated seconds spent near each other agent. Each inner HashMap is only
     * written inside its own agent's iteration of the parallel update. Entries are never removed,
     * so agents that have left still get a row.
     */
    private final ConcurrentMap<OccAgent, Map<OccAgent, Double>> d_data;
    private final SerializedOutputStream d_strmOut;
    private final CSVWriter d_out;
    /**
     * Simulated time at which each agent was last registered or credited; the next elapsed
     * interval is measured from it.
     */
    private final ConcurrentMap<OccAgent, Double> d_lastUpdate;

    public SocialDistanceAccumulatedWriter(KB kb, double detectionRadius)
    {
        d_kb = kb;
        d_detectionRadius = detectionRadius;
        d_data = new ConcurrentHashMap<>();
        d_lastUpdate = new ConcurrentHashMap<>();
        d_strmOut = new SerializedOutputStream(kb.getParams().out_sd_accumulated);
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
     * Keeps the entries whose accumulated time is at least the given seconds, and returns their
     * count with their occupant IDs joined by spaces in the collected map's unspecified order. For
     * example, {A: 75, B: 320, C: 10} with 60 gives a count of 2 and the IDs of A and B.
     */
    private Pair<Integer, String> filterToTime(Map<OccAgent, Double> map, double time)
    {
        Map<OccAgent, Double> filtered = map.entrySet().stream()
            .filter(e -> e.getValue() >= time)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        String str = String.join(" ",
            filtered.keySet().stream()
                .map(x -> Integer.toString(x.getOcc().getId()))
                .collect(Collectors.toList()));

        return new Pair<>(filtered.size(), str);
    }

    public void writeOuptut()
    {
        List<OccAgent> occs = new ArrayList<>(d_data.keySet());
        Collections.sort(occs, (o1, o2) -> Integer.compare(o1.getId(), o2.getId()));
        
        for (OccAgent occ : occs)
        {
            d_out.add(occ.getOcc().getId());
            d_out.add(occ.getOcc().name);
            if (occ.getOcc().occupantGroup != null)
                d_out.add(occ.getOcc().occupantGroup.getID());

            else
                d_out.addEmpty();
            
            d_out.add(d_detectionRadius, 2);

            Map<OccAgent, Double> stats = d_data.get(occ);
            // An agent that never had anyone in range gets blank longest-contact fields and zero
            // counts, so the row stays as wide as the header.
            if (stats == null || stats.isEmpty())
            {
                d_out.addEmpty();
                d_out.addEmpty();
                d_out.addEmpty();
                d_out.add(0);
                d_out.addEmpty();
                d_out.add(0);
                d_out.addEmpty();
            }

            else
            {
                List<OccAgent> keys = new ArrayList<>(stats.keySet());
                // Sorts in descending order of accumulated time, so the first key is the longest
                // contact; List.sort is stable, so ties keep the key set's iteration order.
                keys.sort((o1, o2) -> -Double.compare(stats.get(o1), stats.get(o2)));

                OccAgent longest = keys.get(0);
                d_out.add(longest.getId());
                d_out.add(longest.getName());
                d_out.add(stats.get(longest), 2);
                
                Pair<Integer, String> over60 = filterToTime(stats, 60);
                d_out.add(over60.v1);
                d_out.add(over60.v2);

                Pair<Integer, String> over300 = filterToTime(stats, 300);
                d_out.add(over300.v1);
                d_out.add(over300.v2);
            }
            
            d_out.nextRow();
        }

        d_out.flush();
    }

    public void update(boolean forceUpdate)
    {
        final int numThreads = Runtime.getRuntime().availableProcessors();

        // Pair distances are cached for this call only and keyed by unordered pair, so a pair
        // whose agents find each other is measured once while positions are current.
        ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> cache = new ConcurrentHashMap<>(
            d_kb.getActiveAgents().size(), 0.75f, numThreads);

        d_kb.getActiveAgents().parallelStream()
        .forEach(occ ->
        {
            // Skip new occs
            if (!d_data.containsKey(occ))
            {
                // An agent seen for the first time is only registered with its start time; it
                // earns no contact time until a later call gives it an interval.
                d_data.put(occ, new HashMap<>());
                d_lastUpdate.put(occ, d_kb.getCurrentSimTime());
                return;
            }

            // Only update every UPDATE_INTERVAL seconds unless forceUpdate is true
            double time = d_kb.getCurrentSimTime() - d_lastUpdate.get(occ);
            // If the last update was at 10.0 and the time is now 10.3, the elapsed time is 0.3 and
            // the agent is skipped unless the update is forced; at 10.6 the full 0.6 seconds is
            // credited to each agent in range.
            if (!forceUpdate & time < UPDATE_INTERVAL)
                return;

            List<OccAgent> inBounds = d_kb.findOccs(new BoundingSphere(occ.getPos(), d_detectionRadius),
                OccLocator.exclude(occ, Filters.acceptAll()),
                true);

            Mesh mesh = d_kb.getMesh();

            for (OccAgent other : inBounds)
            {
                double dist = cache.computeIfAbsent(new UnorderedPair<>(occ, other), x -> 
                    SocialDistanceTransientWriter.getSocialDistance(mesh, x.v1, x.v2, d_detectionRadius));

                // The sphere search is by position, so neighbours whose social distance exceeds
                // the radius, or is not finite, are dropped here.
                if (!Double.isFinite(dist) || dist > d_detectionRadius)
                    continue;

                Map<OccAgent, Double> stats = d_data.get(occ);
                Double curTime = stats.get(other);
                if (curTime == null)
                    curTime = 0.0;
                
                stats.put(other, curTime + time);
            }

            // The timestamp is reset only after crediting, so a skipped agent's elapsed time keeps
            // growing until its next counted update.
            d_lastUpdate.put(occ, d_kb.getCurrentSimTime());
        });
    }

    /**
     * See {@link SocialDistanceAccumulatedWriter}
     */
    public enum Header implements Supplier<WriterIntl.ColHeaderString>
    {
        /**
         * The column order must match the values that writeOuptut writes per row, eleven in both
         * branches.
         */
        ID(intl("ID")),
        NAME(intl("Name")),
        GROUP_ID(intl("Group ID")),
        SD(intl("SD (m)")),
        LONGEST_ID(intl("Longest Occupant ID")),
        LONGEST_Name(intl("Longest Occupant Name")),
        LONGEST_TIME(intl("Longest Occupant Time (s)")),
        OVER_60(intl("Occupants > 60s (count)")),
        OVER_60_ID(intl("Occupants > 60s IDs")),
        OVER_300(intl("Occupants > 300s (count)")),
        OVER_300_ID(intl("Occupants > 300s IDs"));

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
