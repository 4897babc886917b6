/*
 * Writes a JSON snapshot of every occupant target at each frame, then regroups the snapshots into
 * time series per target. writeFrame scans the active agents to find which agent has reserved each
 * target and whether that agent's AI core reports the target as in use. It records reservedBy,
 * reservedById and using under each target name. consolidate reads back all stored frames and
 * reorders them by target, then attribute, then time.
 */
package inferno.sim.output.json;

import inferno.data2.OccTarget;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.theUtil;

public class OccTargetsWriterJson extends AJsonInfoWriter {

    public static boolean isWriterEnabled(KB kb) {
        // The writer is enabled only when at least one occupant target exists, so runs with no
        // targets write no target file.
        return !kb.getOccTargets().getAll().isEmpty();
    }

    public OccTargetsWriterJson(KB kb) {
        super(kb, true);
    }

    @Override
    public void open(double simTime, Param param) throws IOException {
        getWriter().open(simTime, new File(param.out_occtargets_json));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void writeFrame(double time) {
        LinkedHashMap<String, Object> json = new LinkedHashMap<>();

        json.put(OccTargetsWriterJsonKeys.TIME.get(), time);
        LinkedHashMap<String, LinkedHashMap> targetsJsonObj = new LinkedHashMap<>();
        // Both arrays are indexed by target.id, so ids must lie between zero and the target count
        // minus one; a target that no agent reserved keeps a null owner and a false in-use flag.
        OccAgent[] targetOwners = new OccAgent[this.getKb().getOccTargets().getAll().size()];
        boolean[] targetBeingUsed = new boolean[this.getKb().getOccTargets().getAll().size()];
        for (OccAgent occ : this.getKb().getActiveAgents()) {
            for (OccTarget target : this.getKb().getOccTargets().getReservations(occ)) {
                // If two active agents list the same target, the agent visited later replaces the
                // earlier owner.
                targetOwners[target.id] = occ;
            }
            occ.getAiCore().getOccTargetInUse(this.getKb(), occ)
                .ifPresent((OccTarget target) -> targetBeingUsed[target.id] = true);
        }
        for (OccTarget target : this.getKb().getOccTargets().getAll()) {
            OccAgent occ = targetOwners[target.id];
            // An unreserved target gets empty strings for the name and the id instead of losing
            // the keys, so every target has all three attributes in every frame.
            theUtil.mapPutSubObject(
                targetsJsonObj
                , target.name
                , OccTargetsWriterJsonKeys.RESERVED_BY_NAME.get()
                , occ != null ? occ.getName() : "");
            theUtil.mapPutSubObject(
                targetsJsonObj
                , target.name
                , OccTargetsWriterJsonKeys.RESERVED_BY_ID.get()
                , occ != null ? String.valueOf(occ.getId()) : "");
            theUtil.mapPutSubObject(
                targetsJsonObj
                , target.name
                , OccTargetsWriterJsonKeys.USING.get()
                , targetBeingUsed[target.id]);
        }

        json.put(OccTargetsWriterJsonKeys.TARGETS.get(), targetsJsonObj);

        getWriter().add(json);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void consolidate() {
        // Frames stored as time, then target, then attribute become target, then attribute, then
        // time; for example, frames at 0.0 and 0.5 give target "T1" a "using" map with the keys
        // "0.0" and "0.5".
        ArrayList<Map<String, Object>> parsedJson = getWriter().readTempJsonData();

        LinkedHashMap<String, LinkedHashMap> consolidate = new LinkedHashMap<>();

        for (Map<String, Object> frame : parsedJson) {
            double time = (double) frame.get(OccTargetsWriterJsonKeys.TIME.get());

            for (Map.Entry<String, Map> targetEntry :
                ((Map<String, Map>) frame.get(
                    OccTargetsWriterJsonKeys.TARGETS.get()))
                    .entrySet()) {
                String targetName = targetEntry.getKey();
                Map<String, Object> targetObj = targetEntry.getValue();

                // Of form <attribute key, <time, value>>
                LinkedHashMap<String, Object> target;

                // Targets keep the order in which they first appear across frames, because the
                // outer map keeps insertion order.
                if (consolidate.containsKey(targetName)) {
                    target = consolidate.get(targetName);
                } else {
                    target = new LinkedHashMap<>();
                }

                for (Map.Entry<String, Object> tEntry : targetObj.entrySet()) {
                    // The time becomes a string key through String.valueOf, so a time of 1.5 gives
                    // the key "1.5".
                    theUtil.mapPutSubObject(
                        target
                        , tEntry.getKey()
                        , String.valueOf(time)
                        , tEntry.getValue());
                }

                // This put is needed when a target is seen for the first time; for a target
                // already present it stores the same map again.
                consolidate.put(targetName, target);
            }
        }

        getWriter().add(consolidate);
    }
}
