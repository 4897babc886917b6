/*
 * Agent that moves a camera in two phases through an optional pluggable modifier. preMove asks the
 * current modifier for an update packet and stores it. update writes that packet's location,
 * reference, up vector and zoom into the camera and then drops it. Each packet is therefore
 * applied at most once, and update does nothing after a tick with no modifier.
 */
package inferno.sim;

import inferno.data2.Camera;

import java.io.Serializable;

public class CameraAgent implements IAgent, Serializable {
	static final long serialVersionUID = 1L;

    private final Camera d_cam;
    final CameraAgent$PTZInit d_ptzInit;
    private CameraAgent$IModifier d_modifier;
    private CameraAgent$UpdatePacket d_update;

    public CameraAgent(Camera cam) {
        d_cam = cam;
        d_modifier = null;
        d_update = null;
        d_ptzInit = new CameraAgent$PTZInit(cam);
    }

    public Camera getCamera(){
        return d_cam;
    }

    @Override
    public boolean init(KB kb, Param param) {
        return false;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    /**
     * Set and read under the agent's lock. AimAt clears this from inside modify, which takes
     * effect at the next preMove.
     */
    public synchronized void setModifier(CameraAgent$IModifier mod){
        d_modifier = mod;
    }

    public synchronized CameraAgent$IModifier getModifier(){
        return d_modifier;
    }

    @Override
    public void preMove(KB kb, Param param, double d) {
        CameraAgent$IModifier mod = getModifier();
        d_update = mod!=null ? mod.modify(kb, d, this) : null;
    }

    @Override
    public void update(KB kb, Param param, double d) {
        if(d_update!=null) {
            update(kb, param, d, d_update);
            d_update = null;
        }
    }

    protected void update(KB kb, Param param, double d, CameraAgent$UpdatePacket up){
        d_cam.set(Camera.PROP_LOC, up.loc);
        d_cam.set(Camera.PROP_REF, up.ref);
        d_cam.set(Camera.PROP_UP, up.up);
        d_cam.set(Camera.PROP_ZOOM, up.zoom);
    }
}
