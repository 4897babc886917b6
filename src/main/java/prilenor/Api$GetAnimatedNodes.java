/*
 * Answers the animated-nodes query in two phases. performOp pauses the engine, waiting for it, and
 * collects every animated object from the KB. writeResponse serialises them and then resumes.
 * Keeping the engine paused across both calls keeps the objects unchanged while they are written.
 */
package prilenor;

import inferno.sim.output.GeomVisWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import thunderheadeng.util.Pair;

class Api$GetAnimatedNodes implements Api$IOperation<Api$AnimatedNodesInfo> {
    @Override
    public Api$AnimatedNodesInfo performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        // Released in writeResponse's finally block, not here.
        prob.getEngine().pause(true);
        Api$AnimatedNodesInfo nodesInfo = new Api$AnimatedNodesInfo();
        nodesInfo.animatedObjs = GeomVisWriter.getAllObjs(prob.getEngine().getKB());
        nodesInfo.prob = prob;
        return nodesInfo;
    }
    @Override
    public Api$AnimatedNodesInfo getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return new Api$AnimatedNodesInfo();
    }
    @Override
    public Pair<Integer, String> writeResponse(Api self, Api$AnimatedNodesInfo nodesInfo, OutputStream ostream) throws IOException {
        DataOutputStream ds = new DataOutputStream(ostream);
        try {
            GeomVisWriter.writeGeomsAdded(ds, nodesInfo.animatedObjs);
            ds.flush();
        } finally {
            // An error result has a null prob because performOp never paused, so nothing is
            // resumed.
            if (nodesInfo.prob != null) {
                nodesInfo.prob.getEngine().resume();
            }
        }
        return new Pair<>(0, "");
    }
}
