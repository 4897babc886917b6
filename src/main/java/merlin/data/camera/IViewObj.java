/*
 * Exposes a camera as editable geometry: its eye position appears as a single point, and moving
 * that point moves the camera without changing its look direction. Implementors supply only
 * getCameraState and setCameraState, and both default methods read or replace whole CameraRecord
 * values through them.
 */
package merlin.data.camera;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

public interface IViewObj extends IMutableGeomSrc {
	public CameraRecord getCameraState();
	public void setCameraState(CameraRecord state);
	
	

	@Override
	default public void setGeom(IGeomNode node) {
		// Only geometry that flattens to a Point is used; anything else leaves the camera
		// unchanged.
		if (node.flatten().getLocalGeom() instanceof Point) {
			final Point pt = (Point) node.flatten().getLocalGeom();
			final CameraRecord cam = getCameraState();
			// An unchanged location returns early, so no identical camera state is set.
			if (pt.loc.equals(cam.loc)) return;
			final Vector3d look = Util3D.vector(cam.loc, cam.ref);

			Point3d newRef = Util3D.add(pt.loc, look); // keep the look direction from the new location
			final CameraRecord newCam = new CameraRecord(pt.loc, newRef, cam.up, cam.zoom, cam.zoomLoc, cam.near, cam.far, cam.frustum);
			setCameraState(newCam);
		}
	}

	@Override
	default public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(new Point(getCameraState().loc));
	}
}
