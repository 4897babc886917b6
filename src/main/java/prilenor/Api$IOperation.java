/*
 * Contract for the commands that Api.invokeOperation runs. performOp computes a result, or
 * getErrorResponse supplies one when it fails. writeResponse always serialises that result to the
 * client and returns the code/message pair given back to the caller.
 */
package prilenor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import thunderheadeng.util.Pair;

public interface Api$IOperation<T> {
    T performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException;
    T getErrorResponse(IServer server, IPacket packet, List<String> args);
    Pair<Integer, String> writeResponse(Api self, T opRet, OutputStream ostream) throws IOException;
}
