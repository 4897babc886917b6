/*
 * Returns one blockage group selected by its position in the KB's set of blockage names. It writes
 * the name, the active flag and the speed factor of the first blockage carrying that name. The
 * engine is paused only for the lookup.
 */
package prilenor;

import inferno.data2.Blockage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.Pair;

class Api$GetBlockage implements Api$IOperation<Api$BlockageInfo> {
    @Override
    public Api$BlockageInfo performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        // The first argument is the index. Without it the request fails before the engine is
        // touched.
        if (args.isEmpty())
            throw new Api$ApiException("No arguments - Api.get_blockage().");
        // Pauses without the wait flag. The finally block resumes even when the index check
        // throws.
        prob.getEngine().pause();
        try {
            int index = Integer.parseInt(args.get(0));
            Set<String> blockageNames = prob.getEngine().getKB().getBlockageNames();
            if ( index >= blockageNames.size() )
                throw new Api$ApiException("Request too large - Api.get_blockage().");
            // Example: with names {A, B, C} in iteration order and index 2, the loop skips A and B
            // and bname becomes C. The result depends on the set's iteration order.
            Iterator<String> iter = blockageNames.iterator();
            for (int i=0; i<index; ++i)
                iter.next(); // skip to desired element
            String bname = iter.next();
            List<Blockage> blockages = prob.getEngine().getKB().getBlockages(bname);
            assert !blockages.isEmpty();
            // Several blockages can share a name. Only the first one's state is reported for the
            // group.
            Blockage blockage = blockages.get(0);
            Api$BlockageInfo info = new Api$BlockageInfo();
            info.id = index;
            info.name = bname;
            info.active = blockage.isActive() ? 1 : 0;
            info.velFactor = blockage.getSpeedModifier().value;
            return info;
        } finally {
            prob.getEngine().resume();
        }
    }
    @Override
    public Api$BlockageInfo getErrorResponse(IServer server, IPacket packet,
            List<String> args) {
        return new Api$BlockageInfo();
    }
    @Override
    public Pair<Integer, String> writeResponse(Api self, Api$BlockageInfo opRet, OutputStream ostream)
            throws IOException {
        DataOutputStream ds = new DataOutputStream(ostream);
        // Payload layout: int byte length, UTF-8 name bytes, int active flag, double speed factor.
        // The result code is 1.
        byte[] bytes = opRet.name.getBytes(StandardCharsets.UTF_8);
        ds.writeInt(bytes.length);
        ds.write(bytes);
        ds.writeInt(opRet.active);
        ds.writeDouble(opRet.velFactor);
        ds.flush();
        return new Pair<>(1, "Returned blockage " + opRet.id);
    }
}
