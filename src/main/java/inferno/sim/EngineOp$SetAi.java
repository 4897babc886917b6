package inferno.sim;

import inferno.sim.ai.IAiCore;

import java.util.List;
import java.util.function.Function;

/**
 * This is used to set the AI core for a list of occupants.
 */
public class EngineOp$SetAi implements EngineOp {
    private static final long serialVersionUID = 1L;

    private final List<OccAgent> d_agents;
    private final Function<OccAgent, ? extends IAiCore> d_getAiCore;

    public EngineOp$SetAi(Function<OccAgent, ? extends IAiCore> getAiCore, 
                          List<OccAgent> occs) {
        d_agents = occs;
        d_getAiCore = getAiCore;
    }

    @Override
    public void run(Engine engine) {
        KB kb = engine.getKB();
        // Each agent is handled on its own: an exception for one is printed and the loop moves on
        // to the next agent.
        for (OccAgent agent : d_agents) {
            try {
                // allocate and set the AI core
                IAiCore aiCore = d_getAiCore.apply(agent);
                aiCore.init(kb, agent);
                // init runs before setAiCore, so an agent only gets a core whose init finished
                // without throwing.
                agent.setAiCore(aiCore);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
