/*
 * Returns every blockage name as one comma-joined UTF-8 string, prefixed with its byte length. The
 * result code is the number of names. The names are copied while the engine is paused, so the list
 * is a stable snapshot.
 */
package prilenor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import thunderheadeng.util.Pair;

class Api$GetBlockagesCSV implements Api$IOperation<Collection<String>> {
    @Override
    public Collection<String> performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        // Waits for the pause. The finally block resumes once the copy is made, before anything is
        // written.
        prob.getEngine().pause(true);
        try {
            return new ArrayList<String>(prob.getEngine().getKB().getBlockageNames());
        } finally {
            prob.getEngine().resume();
        }
    }
    @Override
    public Collection<String> getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return Collections.emptyList();
    }
    @Override
    public Pair<Integer, String> writeResponse(Api self, Collection<String> opRet, OutputStream ostream)
            throws IOException {
        // Example: names [A, B] become "A,B". An empty list writes length 0 and no bytes.
        Iterator<String> iter = opRet.iterator();
        StringBuilder sb = new StringBuilder();
        while ( iter.hasNext() ) {
            sb.append(iter.next());
            if ( iter.hasNext() )
                sb.append(",");
        }
        String bks = sb.toString();
        DataOutputStream ds = new DataOutputStream(ostream);
        byte[] bytes = bks.getBytes(StandardCharsets.UTF_8);
        ds.writeInt(bytes.length);
        ds.write(bytes);
        ds.flush();
        return new Pair<>(opRet.size(), "Returned blockages.");
    }
}
