/*
 * Sends the position of a controlled agent. Api.get_agent_position looks the position up and
 * passes it to the constructor, so performOp has nothing to do and writeResponse writes
 * everything.
 */
package prilenor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

class Api$GetAgentPosition implements Api$IOperation<Integer> {
    private final Point3d d_agentPosition;
    public Api$GetAgentPosition(Point3d agentPosition) {
        d_agentPosition = agentPosition;
    }
    @Override
    public Integer performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        return 0;
    }
    @Override
    public Integer getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return 0;
    }
    @Override
    public Pair<Integer, String> writeResponse(Api self, Integer opRet, OutputStream ostream)
            throws IOException {
        // The first int is 1 when a position is known. Otherwise it is 0 and all three coordinates
        // are written as -1, so the client always reads an int and three doubles.
        int obstructed = d_agentPosition != null ? 1 : 0;
        double x = (d_agentPosition != null) ? d_agentPosition.x : -1;
        double y = (d_agentPosition != null) ? d_agentPosition.y : -1;
        double z = (d_agentPosition != null) ? d_agentPosition.z : -1;
        DataOutputStream ds = new DataOutputStream(ostream);
        ds.writeInt(obstructed);
        ds.writeDouble(x);
        ds.writeDouble(y);
        ds.writeDouble(z);
        ds.flush();
        return new Pair<>(opRet, "Returned num blockages.");
    }
}
