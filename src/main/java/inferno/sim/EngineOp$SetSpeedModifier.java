/*
 * Op that applies a speed modifier to a node through the KB and marks the mesh dirty only when the
 * modifier differs.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.SpeedModifier;

public class EngineOp$SetSpeedModifier implements EngineOp {
    private static final long serialVersionUID = 1L;

    public final ANode node;
    public final SpeedModifier modifier;

    public EngineOp$SetSpeedModifier(ANode node, SpeedModifier modifier) {
        this.node = node;
        this.modifier = modifier;
    }

    @Override
    public void run(Engine engine) {
        // This check comes before the setter because afterwards the node already holds the new
        // modifier; setSpeedModifier still runs when they are equal.
        boolean mesh_dirty = (!node.getSpeedModifier().equals(modifier));
        node.setSpeedModifier(engine.getKB(), modifier, true);
        if (mesh_dirty) {
            engine.getKB().markMeshDirty();
        }
    }
}
