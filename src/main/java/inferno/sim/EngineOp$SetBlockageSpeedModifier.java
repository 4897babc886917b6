/*
 * Op that replaces a blockage's speed modifier only when it differs from the current one.
 */
package inferno.sim;

import inferno.data2.Blockage;
import inferno.data2.SpeedModifier;

public class EngineOp$SetBlockageSpeedModifier implements EngineOp {
    private static final long serialVersionUID = 1L;

    public final Blockage b;
    public final SpeedModifier smod;

    public EngineOp$SetBlockageSpeedModifier(Blockage b, SpeedModifier smod) {
        this.b = b;
        this.smod = smod;
    }

    @Override
    public void run(Engine engine) {
        KB kb = engine.getKB();
        if (!b.getSpeedModifier().equals(smod)) {
            b.setSpeedModifier(engine.getKB(), kb.getMesh(), smod);
            // The mesh is marked dirty only for an active blockage; a changed modifier on an
            // inactive blockage is stored without marking it.
            if (b.isActive()) {
                kb.markMeshDirty();
            }
        }
    }
}
