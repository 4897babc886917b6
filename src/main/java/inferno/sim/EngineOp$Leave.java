package inferno.sim;

import inferno.data2.ANode;

/** Tells an agent to leave the building through the given door. */
public class EngineOp$Leave implements EngineOp {
    private static final long serialVersionUID = 1L;

    public final OccAgent occ;
    public final ANode door;
    
    public EngineOp$Leave(OccAgent occ, ANode door) {
        this.occ = occ;
        this.door = door;
    }

    @Override
    public void run(Engine engine) {
        // Replaces the agent's updator, so the agent reports crossing this door on its next
        // update.
        occ.setUpdator(new EngineOp$LeaveViaDoorUpdator(door));
    }
}
