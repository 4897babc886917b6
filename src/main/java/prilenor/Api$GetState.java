/*
 * Reports the server state derived from the engine. It is sent as the enum's ordinal in one int,
 * with UNLOADED used when the request fails.
 */
package prilenor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import thunderheadeng.util.Pair;

class Api$GetState implements Api$IOperation<ServerState> {

    @Override
    public ServerState performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        return ServerState.get(prob.getEngine());
    }

    @Override
    public ServerState getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return ServerState.UNLOADED;
    }

    @Override
    public Pair<Integer, String> writeResponse(Api self, ServerState opRet,
            OutputStream ostream) throws IOException {
        DataOutputStream ds = new DataOutputStream(ostream);
        // The ordinal is the wire value, so reordering ServerState's constants changes what
        // clients receive.
        ds.writeInt(opRet.ordinal());
        ds.flush();
        return new Pair<>(0, opRet.toString());
    }

}
