/*
 * Engine operation that installs a new modifier on a given camera agent from within the engine's
 * run cycle.
 */
package prilenor;

import inferno.sim.CameraAgent;
import inferno.sim.CameraAgent$IModifier;
import inferno.sim.Engine;
import inferno.sim.EngineOp;

public class Api$ModifyCameraOp implements EngineOp {
    private static final long serialVersionUID = 1L;
    public final CameraAgent camera;
    public final CameraAgent$IModifier modifier;
    
    public Api$ModifyCameraOp(CameraAgent camera, CameraAgent$IModifier modifier) {
        this.camera = camera;
        this.modifier = modifier;
    }
    
    @Override
    public void run(Engine engine) {
        camera.setModifier(modifier);
    }

}
