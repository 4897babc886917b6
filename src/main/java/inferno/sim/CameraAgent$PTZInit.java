/*
 * Records a camera's starting pan/tilt frame and converts between view directions and pan and tilt
 * angles in that frame. The constructor builds a plane through the camera location with the PTZ
 * orientation as its normal. The pan reference is the initial view projected onto that plane, and
 * the tilt axis is the cross product of the pan reference and that normal. getPanTiltAngles and
 * rotate both work in this fixed frame, so angles are always measured from the starting pose,
 * whatever the camera does later.
 */
package inferno.sim;

import inferno.data2.Camera;
import inferno.geom.Util;

import java.io.Serializable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;

class CameraAgent$PTZInit implements Serializable {
	private static final long serialVersionUID = -480611147931147496L;

	public final Plane3d tiltPlane0;
    public final Vector3d panRef0;
    public final Vector3d tiltRef0;
    public final double initZoom;

    public CameraAgent$PTZInit(Camera cam){
        double zoom0 = cam.get(Camera.PROP_ZOOM);
        initZoom = zoom0;

        Vector3d view = Util3D.vectorN(cam.get(Camera.PROP_LOC), cam.get(Camera.PROP_REF));
        Vector3d up = new Vector3d(cam.get(Camera.PROP_PTZ_ORIENT));
        Util3D.safeNormalize(up, 1e-9);
        tiltPlane0 = new Plane3d(up, cam.get(Camera.PROP_LOC));

        Vector3d pan0 = Util.project(view, tiltPlane0, true);
        // When the projection is null, the camera's up vector is used as the pan reference.
        if(pan0==null){
            pan0 = cam.get(Camera.PROP_UP);
        }

        panRef0 = pan0;
        tiltRef0 = Util3D.cross(pan0, up);
        Util3D.safeNormalize(tiltRef0, 1e-9);
    }

    public double[] getPanTiltAngles(Camera cam, Point3d ref){
        Vector3d view = Util3D.vectorN(cam.get(Camera.PROP_LOC), ref);
        Vector3d viewTransProj = Util.project(view, tiltPlane0, true);
        double tiltAng;

        // A null projection is treated as a view along the normal, with a tilt of 90 degrees whose
        // sign is set below.
        if(viewTransProj==null){
            viewTransProj = cam.get(Camera.PROP_UP);
            tiltAng = Math.PI/2;
        } else {
            tiltAng = viewTransProj.angle(view);
        }

        Vector3d n = tiltPlane0.getNormal();
        // A view on the negative side of the plane's normal gets a negative tilt.
        if(0 > view.dot(n)){
            tiltAng = -tiltAng;
        }

        double panAng = Util3D.angle(panRef0, viewTransProj, n);
        return new double[]{panAng, tiltAng};
    }

    /**
     * The quaternion product pan*tilt applies tilt about tiltRef0 first, then pan about the
     * normal. The rotated pan reference is returned first as the new view direction, and the
     * rotated normal second as the new up vector.
     */
    public Vector3d[] rotate(double pan, double tilt){
        Vector3d up = tiltPlane0.getNormal();

        AxisAngle4d aa = new AxisAngle4d();

        aa.set(up, pan);
        Quat4d PANrot = new Quat4d();
        PANrot.set(aa);

        aa.set(tiltRef0, tilt);
        Quat4d TILTrot = new Quat4d();
        TILTrot.set(aa);

        PANrot.mul(TILTrot);

        Matrix4d m = new Matrix4d();
        m.set(PANrot);

        Vector3d up1 = Util3D.xform(m, up);
        Vector3d pan1 = Util3D.xform(m, panRef0);

        return new Vector3d[]{pan1, up1};
    }
}
