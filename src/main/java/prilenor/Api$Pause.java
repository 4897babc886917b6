/*
 * Handles the pause command. The first argument "wait" (any case) makes the engine wait for the
 * pause, and only then is a confirmation int written. A finished problem is rejected.
 */
package prilenor;

import inferno.sim.Engine;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import thunderheadeng.util.Pair;

class Api$Pause implements Api$IOperation<Integer> {
    @Override
    public Integer performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        boolean wait = getWait(args);
        Engine engine = prob.getEngine();
        if (engine.isFinished())
            throw new Api$ApiException("problem already finished");
        engine.pause(wait);
        // A null result marks a non-waiting pause, for which writeResponse writes nothing.
        return wait ? 1 : null;
    }
    @Override
    public Integer getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return getWait(args) ? 0 : null; // pause completed immediately on error
    }
    @Override
    public Pair<Integer, String> writeResponse(Api self, Integer opRet, OutputStream ostream)
            throws IOException {
        // Any non-null result, including the error path's 0, writes the same int 1.
        if (opRet != null) {
            DataOutputStream ds = new DataOutputStream(ostream);
            ds.writeInt(1);
            ds.flush();
        }
        return new Pair<>(0, "simulation paused");
    }
    /**
     * Only the first argument matters. An empty list means no wait.
     */
    private static boolean getWait(List<String> args) {
        if (0 < args.size()) {
            return args.get(0).equalsIgnoreCase("wait");
        } else {
            return false;
        }
    }
}
