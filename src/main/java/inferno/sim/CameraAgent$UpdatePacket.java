/*
 * Carries the location, reference point, up vector and zoom that a modifier computes in preMove,
 * for CameraAgent.update to write into the camera.
 */
package inferno.sim;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class CameraAgent$UpdatePacket implements Serializable {
	static final long serialVersionUID = 1L;

	public final Point3d loc;
	public final Point3d ref;
	public final Vector3d up;
	public final double zoom;

	public CameraAgent$UpdatePacket(Point3d loc, Point3d ref, Vector3d up, double zoom){
        this.loc = loc;
        this.ref = ref;
        this.up = up;
        this.zoom = zoom;
    }
}
