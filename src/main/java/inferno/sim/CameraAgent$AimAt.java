/*
 * Camera modifier that turns pan and tilt a step toward a fixed point on each tick and detaches
 * itself once motion stops. Each modify call reads the current and target angles through the
 * agent's PTZInit and limits each axis to its speed for the tick. It then rebuilds the reference
 * point at the old distance along the new view and returns the pose as an update packet. The
 * angles from the previous call are kept so that a stalled turn can be detected.
 */
package inferno.sim;

import inferno.data2.Camera;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class CameraAgent$AimAt implements CameraAgent$IModifier, Serializable {
	private static final long serialVersionUID = 6566169921335983315L;

	private Point3d d_target;
    /**
     * Angles from the previous call; NaN before the first call.
     */
    private double d_lastPan;
    private double d_lastTilt;

    public CameraAgent$AimAt(Point3d targ){
        d_target = targ;
        d_lastPan = Double.NaN;
        d_lastTilt = Double.NaN;
    }

	private double clamp(double val, double min, double max) {
		return Math.min(Math.max(min, val), max);
	}

    /**
     * Moves at most one speed-limited step toward absTarg, then keeps the result inside the axis
     * range. Example: maxSpeed 10, percent 0.5 and deltaTime 0.2 give a step of 1. With curVal 3
     * and absTarg 7, the result is 4 if the range allows it.
     */
    private double getNewValue(double curVal, double absTarg, Camera.PTZSpec spec, double percent, double deltaTime) {
    	double step = spec.maxSpeed * percent * deltaTime;
    	double delta = clamp(absTarg - curVal, -step, step);

        return clamp(curVal + delta, spec.rangeMin, spec.rangeMax);
    }

    @Override
    public CameraAgent$UpdatePacket modify(KB kb, double time, CameraAgent agent) {
        Camera cam = agent.getCamera();
        Point3d loc = cam.get(Camera.PROP_LOC);
        Point3d ref = cam.get(Camera.PROP_REF);
        double[] curAng = agent.d_ptzInit.getPanTiltAngles(cam, ref);
        double[] targAng = agent.d_ptzInit.getPanTiltAngles(cam, d_target);

        Camera.PTZSpec panSpec = cam.get(Camera.PROP_PAN_INFO);
        Camera.PTZSpec tiltSpec = cam.get(Camera.PROP_TILT_INFO);

        double timeToTurnPan = Math.abs(targAng[0] - curAng[0]) / panSpec.maxSpeed;
        double timeToTurnTilt = Math.abs(targAng[1] - curAng[1]) / tiltSpec.maxSpeed;

        double newPan = curAng[0];
        double newTilt = curAng[1];

        // scale the slower axis so both reach the target at the same time
        if(0.0 < timeToTurnPan && 0.0 < timeToTurnTilt) {
        	// Example: pan needs 2 s and tilt needs 1 s. Then percentPan is 1 and percentTilt is
        	// 0.5, so tilt runs at half speed and both finish near 2 s.
        	double percentPan = Math.min(1, timeToTurnPan / timeToTurnTilt);
        	double percentTilt = Math.min(1, timeToTurnTilt / timeToTurnPan);

        	newPan = getNewValue(curAng[0], targAng[0], panSpec, percentPan, time);
        	newTilt = getNewValue(curAng[1], targAng[1], tiltSpec, percentTilt, time);
        } else {
        	// At least one axis needs zero time here, so both run at full speed; an axis already
        	// on target gets a delta of 0.
        	newPan = getNewValue(curAng[0], targAng[0], panSpec, 1, time);
        	newTilt = getNewValue(curAng[1], targAng[1], tiltSpec, 1, time);
        }

        Vector3d[] rot = agent.d_ptzInit.rotate(newPan, newTilt);
        Vector3d view = rot[0];
        double dist = loc.distance(ref);
        Point3d newRef = Util3D.add(loc, Util3D.scale(view, dist));
        Vector3d newUp = rot[1];

        // Detaches when both angles are within 0.001 of zero, or when neither has changed since
        // the last call, for example at the target or held at a range limit. The packet built on
        // this call is still returned.
        if((theUtil.eq0(newPan, 0.001) && theUtil.eq0(newTilt , 0.001))
        ||  (theUtil.eq(newPan, d_lastPan, 1e-12) && theUtil.eq(newTilt, d_lastTilt, 1e-12))
        ) {
        	agent.setModifier(null);
        }

        d_lastPan = newPan;
        d_lastTilt = newTilt;

        return new CameraAgent$UpdatePacket(loc, newRef, newUp,
                                cam.get(Camera.PROP_ZOOM));
	}
}
