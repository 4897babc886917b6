/*
 * Op that turns a blockage on or off against the KB mesh.
 */
package inferno.sim;

import inferno.data2.Blockage;

public class EngineOp$SetBlockageActive implements EngineOp {
    private static final long serialVersionUID = 1L;

    public final Blockage b;
    public final boolean active;

    public EngineOp$SetBlockageActive(Blockage b, boolean active) {
        this.b = b;
        this.active = active;
    }

    @Override
    public void run(Engine engine) {
        KB kb = engine.getKB();
        b.setActive(kb, kb.getMesh(), active);
        // The mesh is marked dirty on every run, even when the blockage was already in the
        // requested state.
        kb.markMeshDirty();
    }
}
