/*
 * Answers the active-agents query in two phases. performOp pauses the engine and gathers the
 * active agents and their relations. writeResponse then writes tracked objects, added agents with
 * their vehicle ids, and added relations, and only afterwards resumes the engine. The pause
 * therefore spans both calls, so the snapshot written matches the KB. Error results carry a null
 * prob and skip the resume.
 */
package prilenor;

import inferno.sim.OccAgent;
import inferno.sim.OccTracker;
import inferno.sim.output.OccVisWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.List;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

class Api$GetActiveAgents implements Api$IOperation<Api$ActiveAgentsInfo> {
    @Override
    public Api$ActiveAgentsInfo performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        // This pause is deliberately left open. writeResponse's finally block releases it after
        // serialising.
        prob.getEngine().pause(true);
        Api$ActiveAgentsInfo agentInfo = new Api$ActiveAgentsInfo();
        agentInfo.agents = prob.getEngine().getKB().getActiveAgents();
        agentInfo.relations = OccVisWriter.getRelations(agentInfo.agents);
        agentInfo.prob = prob;
        return agentInfo;
    }
    @Override
    public Api$ActiveAgentsInfo getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return new Api$ActiveAgentsInfo();
    }
    @Override
    public Pair<Integer, String> writeResponse(Api self, Api$ActiveAgentsInfo agentInfo,
            OutputStream ostream) throws IOException {
        DataOutputStream ds = new DataOutputStream(ostream);
        try {
            // An error result has no prob and so no tracker. Tracked objects are collected only
            // when a tracker exists.
            OccTracker occTracker = agentInfo.prob != null ? agentInfo.prob.getOccTracker() : null;
            LinkedHashSet trackedObjs = new LinkedHashSet<>();
            if (occTracker != null) occTracker.getTrackedObjs(agentInfo.agents, false, t -> trackedObjs.add(t));
            OccVisWriter.writeTrackedObjs(ds, occTracker, trackedObjs);
            // The vehicle list pairs each agent that has a vehicle id with that id. Agents without
            // one are filtered out first.
            OccVisWriter.writeAgentsAdded(ds, occTracker, agentInfo.agents, theUtil.map(
                    theUtil.filter(agentInfo.agents, e -> occTracker.getVehicleId(e) != null),
                    e -> new Pair<>(e, occTracker.getVehicleId(e))
            ));
            OccVisWriter.writeRelationsAdded(ds, agentInfo.relations);
            ds.flush();
        } finally {
            // Resumes only when performOp actually paused, which is exactly when prob was set.
            if (agentInfo.prob != null) {
                agentInfo.prob.getEngine().resume();
            }
        }
        return new Pair<>(0, "");
    }
}
