/*
 * Defines each field of an agent's social distance summary as a JSON key paired with a function of
 * the model, the agent and the agent's accumulated exposure map. writeFrame goes through values()
 * in declaration order, so the order of the constants is the field order in each agent object, and
 * toString supplies each key.
 */
package inferno.sim.output.json;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;

enum SocialDistanceAccumulatedWriterJsonKeys {

    ID("id", (kb, o, m) -> {
        return String.valueOf(o.getOcc().getId());
    })
    , NAME("name", (kb, o, m) -> {
        return o.getOcc().name;
    })
    , DETECTION_RADIUS("detectionRadius", (kb, o, m) -> {
        // Reports the social_distance_value parameter with meters as the unit, passing 2 to
        // formatDouble.
        return AJsonInfoWriter.convertToMapWithUnits(SI.METER
            , AJsonInfoWriter.formatDouble(kb.getParams().social_distance_value, 2));
    })
    , GROUP_ID("groupId", (kb, o, m) -> {
        // An agent with no occupant group reports "None".
        return o.getOcc().occupantGroup != null ? o.getOcc().occupantGroup.getID() : "None";
    })
    , SD("sd", (kb, o, m) -> {
        // This field is always written as null.
        return null;
    })
    , LONGEST_OCC("longestExposure", (kb, o, m) -> {
        LinkedHashMap<String, Object> longestExposure = new LinkedHashMap<>();
        List<OccAgent> orderedExposure = new ArrayList<>(m.keySet());

        // Sorts in descending order of accumulated time, so the first element is the agent with
        // the longest exposure.
        orderedExposure.sort((OccAgent o1, OccAgent o2) -> { return -Double.compare(m.get(o1), m.get(o2)); });

        // An agent with no recorded exposure gets null instead of an object.
        if (orderedExposure.size() == 0) return null;
        OccAgent longestExposureOcc = orderedExposure.get(0);
        longestExposure.put("id", String.valueOf(longestExposureOcc.getId()));
        longestExposure.put("name", longestExposureOcc.getName());
        longestExposure.put(
            "time", AJsonInfoWriter.formatDouble(m.get(longestExposureOcc), 2));
        return longestExposure;
    })
    , OCCS_OVER_60_s("exposureOver60", (kb, o, m) -> {
        LinkedHashMap<String, Object> exposure = new LinkedHashMap<>();
        // Counts the agents whose total reaches at least 60 units of accumulated sim time;
        // "exposed" is true as soon as that count is above zero.
        Pair<Integer, List<String>> occsOver60 =
            SocialDistanceAccumulatedWriterJson.filterByExposureTime(m, 60);

        exposure.put("exposed", occsOver60.v1 > 0);
        exposure.put("count", occsOver60.v1);
        exposure.put("ids", occsOver60.v2);
        return exposure;
    })
    , OCCS_OVER_300_s("exposureOver300", (kb, o, m) -> {
        LinkedHashMap<String, Object> exposure = new LinkedHashMap<>();
        // Builds the same shape of object as the 60 case, with a threshold of 300.
        Pair<Integer, List<String>> occsOver300 =
            SocialDistanceAccumulatedWriterJson.filterByExposureTime(m, 300);

        exposure.put("exposed", occsOver300.v1 > 0);
        exposure.put("count", occsOver300.v1);
        exposure.put("ids", occsOver300.v2);
        return exposure;
    })
    ;

    private final String key;
    private final TriFunction<KB, OccAgent, Map<OccAgent, Double>, Object> formatter;

    SocialDistanceAccumulatedWriterJsonKeys(String keyString,
        TriFunction<KB, OccAgent, Map<OccAgent, Double>, Object> formatter)
    {
        this.key = keyString;
        this.formatter = formatter;
    }

    /**
     * Runs this field's formatter; sdMap is the agent's exposure map taken from d_data.
     */
    public Object apply(KB kb, OccAgent occ, Map<OccAgent, Double> sdMap) {
        return this.formatter.apply(kb, occ, sdMap);
    }

    @Override
    public String toString() {
        return this.key;
    }
}
