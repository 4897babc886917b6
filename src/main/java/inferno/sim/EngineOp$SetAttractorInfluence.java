/*
 * Stores the attractor and the value; run sets the influence directly on the attractor without
 * touching the KB, so no mesh-dirty mark is made.
 */
package inferno.sim;

import inferno.data2.AttractorSim;

/**
 * Sets the influence for an entire attractor group.
 */
public class EngineOp$SetAttractorInfluence implements EngineOp {
    private static final long serialVersionUID = 1L;

    public final AttractorSim attr;
    public final double influence;
    
    public EngineOp$SetAttractorInfluence(AttractorSim attr, double influence) {
        this.attr = attr;
        this.influence = influence;
    }
    
    @Override
    public void run(Engine engine) {
        attr.setInfluence(influence);
    }

}
