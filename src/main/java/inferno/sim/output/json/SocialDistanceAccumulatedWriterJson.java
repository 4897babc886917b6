/*
 * For each agent, adds up how long each nearby agent has stayed within the detection radius, and
 * writes a summary per agent at each frame. update runs over the active agents in parallel. It
 * computes the social distance once per unordered pair in each call and adds the elapsed sim time
 * to every pair that is close enough. writeFrame then formats every tracked agent through each
 * SocialDistanceAccumulatedWriterJsonKeys constant. The two concurrent maps, both keyed by agent,
 * are the state shared between these calls, and consolidate does nothing.
 */
package inferno.sim.output.json;

import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.output.SocialDistanceTransientWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.UnorderedPair;

/**
 * Tracks the accumulated total time agents (occs) are too close to each other.
 */
public class SocialDistanceAccumulatedWriterJson extends AJsonInfoWriter {

    /**
     * This is the least sim time between two accumulations for one agent, unless update is forced.
     */
    private static final double UPDATE_INTERVAL = 0.5;

    private final double d_detectionRadius;
    /**
     * Holds the sim time of each agent's last accumulation, which is where the next deltaTime
     * starts.
     */
    private final ConcurrentMap<OccAgent, Double> d_lastUpdate;
    // Simple data accumulator
    private final ConcurrentMap<OccAgent, Map<OccAgent, Double>> d_data;

    public static boolean isWriterEnabled(KB kb) {
        // The writer is switched on by the social_distance_csv_output parameter.
        return kb.getParams().social_distance_csv_output;
    }

    public SocialDistanceAccumulatedWriterJson(KB kb, double detectionRadius) {
        super(kb, false);
        d_detectionRadius = detectionRadius;
        d_data = new ConcurrentHashMap<>();
        d_lastUpdate = new ConcurrentHashMap<>();
    }

    @Override
    public void open(double simTime, Param param) throws IOException {
        getWriter().open(simTime, new File(param.out_sd_accumulated_json));
    }

    @Override
    public void writeFrame(double time) {
        LinkedHashMap<String, Object> json = new LinkedHashMap<>();

        // Only agents that update has already registered appear here; each output object is keyed
        // by the occupant id as a string.
        for (OccAgent agent : d_data.keySet()) {
            LinkedHashMap<String, Object> o = new LinkedHashMap<>();

            Map<OccAgent, Double> tmpData = d_data.get(agent);
            for (SocialDistanceAccumulatedWriterJsonKeys key :
                SocialDistanceAccumulatedWriterJsonKeys.values())
            {
                o.put(key.toString(), key.apply(getKb(), agent, tmpData));
            }

            json.put(String.valueOf(agent.getOcc().getId()), o);
        }

        getWriter().add(json);
    }

    @Override
    public void consolidate() {
        // NO OP
    }

    /**
     * To be called @ time T of the simulation. It will calculate/update social distance data for
     * each agent.
     */
    public void update(boolean force) {
        final int nThreads = Runtime.getRuntime().availableProcessors();
        // The pair map lasts for one call and is shared by all threads, so the distance for A and
        // B computed while handling A is reused when handling B.
        ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> sdMap = new ConcurrentHashMap<>(
            getKb().getActiveAgents().size(), 0.75f, nThreads);

        getKb().getActiveAgents().parallelStream().forEach(agent -> {
            // The first time an agent is seen, it is only registered and its clock started;
            // nothing accumulates until a later call.
            if (!d_data.containsKey(agent)) {
                d_data.put(agent, new HashMap<>());
                d_lastUpdate.put(agent, getKb().getCurrentSimTime());
                return;
            }

            double deltaTime = getKb().getCurrentSimTime() - d_lastUpdate.get(agent);
            // For example, a last update at 10.0 and a current time of 10.3 give 0.3, which is
            // below 0.5, so the agent is skipped unless force is set; at 10.6 the whole 0.6 is
            // added.
            if (deltaTime < UPDATE_INTERVAL & !force) return;

            // Candidates are the occupants inside a sphere of detectionRadius around the agent,
            // leaving out the agent itself.
            List<OccAgent> possibleInvasions = getKb()
                .findOccs((ITest) new BoundingSphere(agent.getPos(), d_detectionRadius),
                    OccLocator.exclude(agent, Filters.acceptAll()), true);
            Mesh mesh = getKb().getMesh();

            for (OccAgent otherAgent : possibleInvasions) {
                double sd = sdMap.computeIfAbsent(new UnorderedPair<>(agent, otherAgent),
                    (UnorderedPair<OccAgent, OccAgent> p) -> SocialDistanceTransientWriter
                        .getSocialDistance(mesh, p.v1, p.v2, d_detectionRadius));

                // Infinite or NaN distances, and candidates whose computed distance is larger than
                // the radius, add nothing.
                if (Double.isFinite(sd) && sd <= d_detectionRadius) {
                    Double d = d_data.get(agent).get(otherAgent);
                    if (d == null) d = 0.;
                    d_data.get(agent).put(otherAgent, d + deltaTime);
                }
            }

            // The clock is reset only after a real accumulation, so calls that are skipped let the
            // time build up toward the interval.
            d_lastUpdate.put(agent, getKb().getCurrentSimTime());
        });
    }

    /**
     * Takes the exposure data and gets the number of agents this
     * OccAgent have been exposed to more than exposureTime respectively.
     */
    static Pair<Integer, List<String>> filterByExposureTime(Map<OccAgent, Double> exposureDatae,
        double exposureTime)
    {
        // The threshold is inclusive: the map {a: 75, b: 60, c: 30} with a threshold of 60 gives a
        // count of 2 and the ids of a and b, in no guaranteed order.
        Map<OccAgent, Double> agentsOver60 =
            exposureDatae.entrySet().stream()
            .filter(entry -> entry.getValue() >= exposureTime)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        List<String> ids = agentsOver60.keySet().stream()
            .map(agent -> Integer.toString(agent.getOcc().getId())).collect(Collectors.toList());
        return new Pair<>(agentsOver60.size(), ids);
    }

}
