/*
 * Blockage op that reuses SetBlockageActive with the active flag fixed to false.
 */
package inferno.sim;

import inferno.data2.Blockage;

public class EngineOp$RemoveBlockage extends EngineOp$SetBlockageActive {
    private static final long serialVersionUID = 1L;

    public EngineOp$RemoveBlockage(Blockage b) {
        super(b, false);
    }
}
