/*
 * Captures the geometry and the flag at construction; run passes the engine's KB to setVisible
 * together with the flag.
 */
package inferno.sim;

import inferno.data2.AnimatedGeom;

/**
 * Shows or hides an animated geometry.
 */
public class EngineOp$SetAnimatedGeomVisible implements EngineOp {
    private static final long serialVersionUID = 1L;

    public final AnimatedGeom geom;
    public final boolean visible;

    public EngineOp$SetAnimatedGeomVisible(AnimatedGeom geom, boolean visible) {
        this.geom = geom;
        this.visible = visible;
    }

    @Override
    public void run(Engine engine) {
        KB kb = engine.getKB();
        geom.setVisible(kb, visible);
    }

}
