/*
 * Holds an agent and a relation until run, then passes the relation to the agent's removeRelation;
 * the engine argument is not used.
 */
package inferno.sim;

/**
 * Remove an IRelation from an agent.
 */
public class EngineOp$RemoveRelation implements EngineOp {
    private static final long serialVersionUID = 1L;
    
    OccAgent d_agent;
    IRelation d_relation;
    
    public EngineOp$RemoveRelation(OccAgent agent, IRelation relation) {
        d_agent = agent;
        d_relation = relation;
    }

    @Override
    public void run(Engine engine) {
        d_agent.removeRelation(d_relation);
    }

}
