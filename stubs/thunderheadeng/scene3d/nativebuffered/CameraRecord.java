// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing; camera geometry is computed.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The state of a camera, as saved with views. */
public class CameraRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The projection part of a camera's state. */
	public interface IFrustumRecord extends Serializable {
	}

	public final Point3d loc;
	public final Point3d ref;
	public final Vector3d up;
	public final double zoom;
	public final Point2d zoomLoc;
	public final double near;
	public final double far;
	public final IFrustumRecord frustum;

	public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far,
			IFrustumRecord frustum) {
		this.loc = new Point3d(loc);
		this.ref = new Point3d(ref);
		this.up = new Vector3d(up);
		this.zoom = zoom;
		this.zoomLoc = new Point2d(zoomLoc);
		this.near = near;
		this.far = far;
		this.frustum = frustum;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof CameraRecord)) return false;
		CameraRecord r = (CameraRecord) o;
		return loc.equals(r.loc) && ref.equals(r.ref) && up.equals(r.up) && zoom == r.zoom && zoomLoc.equals(r.zoomLoc)
				&& near == r.near && far == r.far && Objects.equals(frustum, r.frustum);
	}

	@Override
	public int hashCode() {
		return Objects.hash(loc, ref, up, zoom, zoomLoc, near, far, frustum);
	}
}
