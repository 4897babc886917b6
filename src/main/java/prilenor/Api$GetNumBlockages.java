/*
 * Returns the number of distinct blockage names, counted while the engine is paused. It is written
 * as a single int and also used as the result code.
 */
package prilenor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import thunderheadeng.util.Pair;

class Api$GetNumBlockages implements Api$IOperation<Integer> {
    @Override
    public Integer performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        // Pauses without the wait flag. The finally block resumes after the count, including when
        // an exception is thrown.
        prob.getEngine().pause();
        try {
            return prob.getEngine().getKB().getBlockageNames().size();
        } finally {
            prob.getEngine().resume();
        }
    }
    @Override
    public Integer getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return 0;
    }
    @Override
    public Pair<Integer, String> writeResponse(Api self, Integer opRet, OutputStream ostream)
            throws IOException {
        DataOutputStream ds = new DataOutputStream(ostream);
        ds.writeInt(opRet);
        ds.flush();
        return new Pair<>(opRet, "Returned num blockages.");
    }
}
