/*
 * Holds an agent and a relation until run, then hands the relation to the agent's addRelation; the
 * engine argument is not used.
 */
package inferno.sim;

/**
 * Add an IRelation to an agent.
 */
public class EngineOp$AddRelation implements EngineOp {
    private static final long serialVersionUID = 1L;
    
    OccAgent d_agent;
    IRelation d_relation;
    
    public EngineOp$AddRelation(OccAgent agent, IRelation relation) {
        d_agent = agent;
        d_relation = relation;
    }

    @Override
    public void run(Engine engine) {
        d_agent.addRelation(d_relation);
    }

}
