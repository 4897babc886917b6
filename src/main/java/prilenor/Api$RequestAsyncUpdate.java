/*
 * Makes the engine schedule a callback notification so the client gets an async update. The
 * command writes no payload of its own.
 */
package prilenor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import thunderheadeng.util.Pair;

class Api$RequestAsyncUpdate implements Api$IOperation<Integer> {

    @Override
    public Integer performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        // The update itself reaches the client through the callback set up in Api.load, not
        // through this response.
        prob.getEngine().scheduleCallbackNotification();
        return 0;
    }

    @Override
    public Integer getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return 0;
    }

    @Override
    public Pair<Integer, String> writeResponse(Api self, Integer opRet, OutputStream ostream) throws IOException {
        // nothing to return, just do the scheduleCallbackNotification() in performOp()
        return new Pair<>(0, "");
    }
}
