/*
 * Reports the simulation results folder. It resolves the KB parameter out_results to an absolute
 * path, converts it to UNC form and sends it as length-prefixed UTF-8. The error response is an
 * empty string.
 */
package prilenor;

import inferno.sim.Engine;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import thunderheadeng.util.Pair;
import thunderheadeng.util.UncUtil;

class Api$GetResultsPath implements Api$IOperation<String> {
    @Override
    public String performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        Engine e = prob.getEngine();
        // A relative out_results is resolved against the process working directory by
        // getAbsolutePath.
        File resultsFolder = new File(e.getKB().getParams().out_results);
        try {
            return UncUtil.convertToUnc(resultsFolder.getAbsolutePath());
        } catch( Throwable t) {
            throw new Api$ApiException(String.format("Could not determine UNC path for \"%s\".",
                    e.getKB().getParams().out_results), t);
        }
    }

    @Override
    public String getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return "";
    }

    @Override
    public Pair<Integer, String> writeResponse(Api self, String opRet, OutputStream ostream) throws IOException {
        DataOutputStream ds = new DataOutputStream(ostream);
        byte[] bytes = opRet.getBytes(StandardCharsets.UTF_8);
        ds.writeInt(bytes.length);
        ds.write(bytes);
        ds.flush();
        return new Pair<>(0, opRet);
    }
}
