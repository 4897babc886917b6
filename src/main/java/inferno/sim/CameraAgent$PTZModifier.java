/*
 * Camera modifier that drives pan, tilt and zoom at steady signed rates on each tick. Each weight
 * scales its axis's maximum speed. modify reads the current angles through the agent's PTZInit,
 * advances each value, clamps it to its spec range and returns the resulting pose. Zoom is stepped
 * as a ratio to the initial zoom, so the zoom spec's speed and range apply to that ratio, not to
 * the raw zoom.
 */
package inferno.sim;

import inferno.data2.Camera;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

public class CameraAgent$PTZModifier implements CameraAgent$IModifier, Serializable {
	private static final long serialVersionUID = 1593024149981237332L;

	/**
	 * Signed fractions of each axis's maxSpeed; the sign picks the direction of motion.
	 */
	public final double panWt;
    public final double tiltWt;
    public final double zoomWt;

    public CameraAgent$PTZModifier(double panWt, double tiltWt, double zoomWt){
        this.panWt = panWt;
        this.tiltWt = tiltWt;
        this.zoomWt = zoomWt;
    }

    @Override
    public CameraAgent$UpdatePacket modify(KB kb, double d, CameraAgent agent) {
        Camera cam = agent.getCamera();
        Camera.PTZSpec panInfo = cam.get(Camera.PROP_PAN_INFO);
        Camera.PTZSpec tiltInfo = cam.get(Camera.PROP_TILT_INFO);
        Camera.PTZSpec zoomInfo = cam.get(Camera.PROP_ZOOM_INFO);

        Point3d loc = cam.get(Camera.PROP_LOC);
        Point3d ref = cam.get(Camera.PROP_REF);

        double[] ptAng = agent.d_ptzInit.getPanTiltAngles(cam, ref);
        double panAng = newVal(d, ptAng[0], panWt, panInfo);
        double tiltAng = newVal(d, ptAng[1], tiltWt, tiltInfo);
        // Example: initZoom 2 and current zoom 3 give a ratio of 1.5. The advanced ratio is
        // multiplied by 2 again on the next line.
        double zoom0 = cam.get(Camera.PROP_ZOOM)/agent.d_ptzInit.initZoom;
        double zoom = newVal(d, zoom0, zoomWt, zoomInfo) * agent.d_ptzInit.initZoom;

        Vector3d[] rot = agent.d_ptzInit.rotate(panAng, tiltAng);
        Vector3d view = rot[0];
        double dist = loc.distance(ref);
        Point3d newRef = Util3D.add(loc, Util3D.scale(view, dist));
        Vector3d newUp = rot[1];

        return new CameraAgent$UpdatePacket(loc, newRef, newUp, zoom);
    }

    private static boolean isNan(double...vals){
        for(double val : vals){
            if(Double.isNaN(val)){
                return true;
            }
        }
        return false;
    }

    /**
     * Example: angle 1.0, wt 0.5, maxSpeed 2 and deltaTime 0.1 give 1.1. If rangeMax is 1.05, the
     * result becomes 1.05.
     */
    private static double newVal(double deltaTime, double angle, double wt, Camera.PTZSpec spec){
        double newAng = angle + wt * spec.maxSpeed * deltaTime;
        if (newAng > spec.rangeMax) {
            newAng = spec.rangeMax;
        } else if (newAng < spec.rangeMin) {
            newAng = spec.rangeMin;
        }

        return newAng;
    }
}
