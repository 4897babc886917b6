/*
 * Handles the status command. With no arguments it returns the general status. Otherwise the first
 * argument selects a category (agents, doors, stairs, elevators, rooms, obscurations, blockages)
 * and the rest are parsed as filters. The text is sent as length-prefixed UTF-8, and the log
 * message reports how long the request took.
 */
package prilenor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.Pair;

class Api$GetStatus implements Api$IOperation<String> {
    /**
     * Set in performOp and read in writeResponse. It is meaningful only because Api creates a
     * fresh instance per request.
     */
    private long d_tbegin;
    @Override
    public String performOp(Api self, IServer server, IPacket packet,
            List<String> args, Prob prob) throws Api$ApiException {
        d_tbegin = System.nanoTime();
        if (args.isEmpty()) {
            return Status.getNoArg(prob.getEngine());
        }

        // The filters are parsed from the full list, selector included, before the selector is
        // removed.
        Map<Status$StatusArg, Object> stArgs = Status.procArgs(args);

        // This removes the selector from the caller's list, so args must be mutable.
        String selector = args.remove(0);

        // The selector is matched by case-insensitive prefix, so "Agents" or "agent_list" both
        // select agents. The first matching branch wins.
        if (selector.toLowerCase().startsWith("agent")) {
            return Status.getAgents(prob.getEngine(), (String)stArgs.get(Status$StatusArg.NAME), (Integer)stArgs.get(Status$StatusArg.ID), (String)stArgs.get(Status$StatusArg.ROOM), (Status$SphereData)stArgs.get(Status$StatusArg.SPHERE));
        } else if (selector.toLowerCase().startsWith("door")) {
            return Status.getDoors(prob.getEngine(), (String)stArgs.get(Status$StatusArg.NAME), (Integer)stArgs.get(Status$StatusArg.ID));
        } else if (selector.toLowerCase().startsWith("stair")) {
            return Status.getStairs(prob.getEngine(), (String)stArgs.get(Status$StatusArg.NAME), (Integer)stArgs.get(Status$StatusArg.ID));
        } else if (selector.toLowerCase().startsWith("elevator")) {
            return Status.getElevators(prob.getEngine(), (Integer)stArgs.get(Status$StatusArg.ID));
        } else if (selector.toLowerCase().startsWith("room")) {
            return Status.getRooms(prob.getEngine(), (String)stArgs.get(Status$StatusArg.NAME), (Integer)stArgs.get(Status$StatusArg.ID), (Status$SphereData)stArgs.get(Status$StatusArg.SPHERE));
        } else if (selector.toLowerCase().startsWith("obscuration")) {
            return Status.getObscuration(prob.getEngine(), (String)stArgs.get(Status$StatusArg.NAME), (Integer)stArgs.get(Status$StatusArg.ID));
        } else if (selector.toLowerCase().startsWith("blockage")) {
            return Status.getBlockages(prob.getEngine(), (String)stArgs.get(Status$StatusArg.NAME), (Integer)stArgs.get(Status$StatusArg.ID), (Status$SphereData)stArgs.get(Status$StatusArg.SPHERE));
        }
        // Anything that matches no prefix fails the request with an empty error response.
        throw new Api$ApiException(String.format("Unknown selector: %s%n", selector));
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
        // Elapsed time in milliseconds covers the query and the serialisation. For example,
        // 2,500,000 ns gives "2.500 ms".
        double elapsed = (System.nanoTime()-d_tbegin)/1E6;
        return new Pair<>(0, String.format("status completed in %.3f ms", elapsed));
    }
}
