/*
 * Reports the current simulation time from the KB as one double, with 0.0 used as the error
 * response.
 */
package prilenor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import thunderheadeng.util.Pair;

class Api$GetTime implements Api$IOperation<Double> {

    @Override
    public Double performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        return prob.getEngine().getKB().getCurrentSimTime();
    }
    @Override
    public Double getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return 0.0;
    }
    @Override
    public Pair<Integer, String> writeResponse(Api self, Double opRet, OutputStream ostream)
            throws IOException {
        DataOutputStream ds = new DataOutputStream(ostream);
        // One big-endian double. The log message rounds it to two decimals.
        ds.writeDouble(opRet);
        ds.flush();
        return new Pair<>(0, String.format("Sim Time = %.2f", opRet));
    }
}
