/*
 * Queued op that, when run, first registers the occupant in the engine's KB with addOcc and then
 * asks the KB to create its agent.
 */
package inferno.sim;

import inferno.data2.Occupant;

public class EngineOp$AddAgent implements EngineOp {
    private static final long serialVersionUID = 1L;
    
    public final Occupant occ;
    public final boolean controllable;
    
    public EngineOp$AddAgent(Occupant occ, boolean controllable) {
        this.occ = occ;
        this.controllable = controllable;
    }
    
    @Override
    public void run(Engine engine) {
        KB kb = engine.getKB();
        kb.addOcc(occ);
        kb.createAgent(occ, false);
    }

}
