package prilenor;

import inferno.data2.Occupant;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.ai.IAiCore;
import inferno.sim.ai.ReqAssistedByAiCore;
import inferno.sim.ai.SevereInjuryAiCore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import thunderheadeng.util.Pair;
import inferno.sim.EngineOp$SetAi;

/**
 * Contains static methods for setting the {@link IAiCore AiCore} in one or more agents.
 */
public class SetAi
{
    /** Builds a map from {@link SetAiArg} to default values for those arguments */
    private static Map<SetAiArg, Object> getDefaultArgs()
    {
        // Only arguments with a non-null default are added. All three shown constants default to
        // null, so this starts empty and an absent selector reads back as null.
        Map<SetAiArg, Object> defArgs = new HashMap<>();
        
        for (SetAiArg arg : SetAiArg.values())
            if (arg.defVal != null)
                defArgs.put(arg, arg.defVal);
        
        return defArgs;
    }
    
    /** Return a map from {@link SetAiArg} to the provided/default value. Note that currently only ID, Name, and Room can be provided and 
     * therefore selected on.
     */
    public static Map<SetAiArg, Object> procArgs(List<String> args) throws Api$ApiException
    {
        Map<SetAiArg, Object> argMap = getDefaultArgs();
        int i = 0;
        try    //iterating manually b/c we do 2 tokens at a time
        {
            for (; i < args.size(); ++i)
            {
                String arg = args.get(i);
                // Switches match case-insensitively, tokens that match no switch are skipped, and
                // a repeated switch keeps its last value.
                if      (arg.equalsIgnoreCase(SetAiArg.NAME.argSwitch)) {argMap.put(SetAiArg.NAME, args.get(++i));}
                else if (arg.equalsIgnoreCase(SetAiArg.ROOM.argSwitch)) {argMap.put(SetAiArg.ROOM, args.get(++i));}
                else if (arg.equalsIgnoreCase(SetAiArg.ID  .argSwitch))
                {
                    Integer id = null;
                    // A value token that is not an integer is reported as an error.
                    try {id = Integer.parseInt(args.get(++i));} catch (NumberFormatException e) {throw new Api$ApiException(String.format("Invalid id: %s%n", args.get(i)));}
                    if (id != null) {argMap.put(SetAiArg.ID, id);}
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // A switch given as the last token makes args.get(++i) throw after i has already moved
            // past it, so i-1 is the switch itself; e.g. ["severe", "-id"] reports "-id".
            throw new Api$ApiException(String.format("Missing argument after %s%n", args.get(i-1)));
        }
        return argMap;
    }
    
    /** 
     * Sets the ai core for all matching agents. The selectors are ultimately ANDed together; so using none implies all, using one means all with that 
     * option, using two means all with both those options, etc.
     * @param engine The simulator that contains the agents
     * @param aiCoreFactory The factory function that will produce the new instance of AI core
     * @param agentNameSelector The agent's name must match this name; or use null to ignore.
     * @param agentIdSelector The agent's id must match this id; or use null to ignore.
     * @param agentRoomSelector The agent's room must match this roomname; or use null to ignore.
     * @return The number of matching agents
     */
    public static int setAiCore(Engine engine, Function<OccAgent, ? extends IAiCore> aiCoreFactory, String agentNameSelector, 
                           Integer agentIdSelector, String agentRoomSelector)
    {
        List<OccAgent> agents = new ArrayList<>();
        
        for (OccAgent agent : engine.getKB().getActiveAgents())
        {
            Occupant occ = agent.getOcc();
            if (agentIdSelector!=null   && !agentIdSelector.equals(occ.id))                 {continue;}
            if (agentNameSelector!=null && !agentNameSelector.equals(occ.name))             {continue;}
            if (agentRoomSelector!=null && !agentRoomSelector.equals(agent.getLoc().tri.node.name)) {continue;}
            // Controlled agents are never changed and never counted, even when every selector
            // matches.
            if (agent.isControlled())                                                       {continue;}
            agents.add(agent);
        }
        
        // The cores are replaced through the pushed engine op, not here. The returned count is the
        // size of the list built above.
        engine.pushOp(new EngineOp$SetAi(aiCoreFactory, agents));
        return agents.size();
    }
    
    /**
     * A websocket operation to change the engine's {@link IAiCore AiCore}; by default, the provided core is applied to
     * all {@link OccAgent AIs}.  The following arguments can be provided, with their proper switch, to
     * reduce the set of affected occupants. Their interpretation is described in {@link SetAi#setAiCore}.
     * 
     * <ul>
     * <li>An agent name ({@code -name <name>})
     * <li>An agent ID ({@code -id <id>})
     * <li>An agent room ({@code -room <room>})
     * </ul>
     * 
     * The desired AI core to set is provided as the first argument. Valid values are:
     * <ul>
     * <li>"default"  - Use the currently-used default AI core
     * <li>"assisted" - Use {@link ReqAssistedByAiCore}
     * <li>"severe"   - Use {@link SevereInjuryAiCore}
     * </ul>
     * 
     * Examples:
     * <ul>
     * <li>{@code "set_ai default"} - sets all agents to the default AI core
     * <li>{@code "set_ai severe -id 4"} - sets agent w/ ID "4" to SevereInjuryAiCore
     * </ul>
     * 
     * Response: An int with the number of agents whose AI core was changed
     */
    public static class Operation implements Api$IOperation<Integer> 
    {
        private long d_tbegin;
        
        @Override
        public Integer getErrorResponse(IServer server, IPacket request, List<String> args) {return -1;}
        
        @Override
        public Integer performOp(Api api, IServer server, IPacket request, List<String> args, Prob prob) throws Api$ApiException
        {
            d_tbegin = System.nanoTime();
            
            Map<SetAiArg, Object> argMap = SetAi.procArgs(args);
            
            Function<OccAgent, ? extends IAiCore> aiCoreFactory = null;
            
            // procArgs above read the whole list, where the core name matches no switch and is
            // skipped. Removing it here changes the caller's list, so args must be modifiable, and
            // an empty list throws here rather than in procArgs.
            String selector = args.remove(0);
            
            // Only the default factory uses the agent it is given; the other two build the same
            // kind of core for every agent.
            if      (selector.equalsIgnoreCase("default"))  {aiCoreFactory = ai -> AiUtil.newCore(ai);}
            else if (selector.equalsIgnoreCase("assisted")) {aiCoreFactory = ai -> new ReqAssistedByAiCore();}
            else if (selector.equalsIgnoreCase("severe"))   {aiCoreFactory = ai -> new SevereInjuryAiCore();}
            else {throw new Api$ApiException(String.format("Unknown selector: %s%n", selector));}
            
            return SetAi.setAiCore(prob.getEngine(), aiCoreFactory, (String) argMap.get(SetAiArg.NAME), (Integer) argMap.get(SetAiArg.ID), (String) argMap.get(SetAiArg.ROOM));
        }
        
        @Override
        public Pair<Integer, String> writeResponse(Api api, Integer returnValue, OutputStream os) throws IOException
        {
            DataOutputStream dos = new DataOutputStream(os);
            // The count is sent as a 4-byte big-endian int.
            dos.writeInt(returnValue);
            dos.flush();
            // Dividing nanoseconds by 1,000,000 gives milliseconds, which is what the message
            // prints; e.g. 2,500,000 ns becomes 2.500 ms. The start is the d_tbegin set in
            // performOp.
            double executionTimeMs = (System.nanoTime() - d_tbegin) / 1_000_000.0;
            return new Pair<>(0, String.format("set_ai completed in %.3f ms", executionTimeMs));
        }
    }
    
    /**
     * Enum of the arguments available to the {@code set_ai} command.
     */
    public enum SetAiArg
    {
        /** {@code -name {@literal <name>}} : The agents' names must match this name to be selected */
        NAME("-name", null),
        /** {@code -id {@literal <id>}} : The agents' ids must match this id to be selected */
        ID("-id", null),
        /** {@code -room {@literal <name>}} : The agents' rooms must match this name to be selected */
        ROOM("-room", null),
        ;
        
        /** The command line switch for this argument */
        public final String argSwitch;
        /** The default value of this argument */
        public final Object defVal;
        
        private SetAiArg(String argSwitch, Object defVal)
        {
            this.argSwitch = argSwitch;
            this.defVal    = defVal;
        }
    }
}
