/*
 * Blockage op that reuses SetBlockageActive with the active flag fixed to true.
 */
package inferno.sim;

import inferno.data2.Blockage;

public class EngineOp$AddBlockage extends EngineOp$SetBlockageActive {
    private static final long serialVersionUID = 1L;

    public EngineOp$AddBlockage(Blockage b) {
        super(b, true);
    }
}
