// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing; camera geometry is computed.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A camera with perspective: rays spread from its location over the field of view. */
public class PerspectiveCamera extends Camera {
	private static final long serialVersionUID = 1L;

	/** The projection of a perspective camera: its vertical field of view, in radians. */
	public static class FrustumRecord implements CameraRecord.IFrustumRecord {
		private static final long serialVersionUID = 1L;

		public final double fov;

		public FrustumRecord(double fov) {
			this.fov = fov;
		}

		@Override public boolean equals(Object o) { return o instanceof FrustumRecord && ((FrustumRecord) o).fov == fov; }

		@Override public int hashCode() { return Objects.hashCode(fov); }
	}

	/** Vertical field of view, radians. */
	private double d_fov;

	/** fovDeg is the vertical field of view in degrees. */
	public PerspectiveCamera(Point3d loc, Point3d ref, Vector3d up, double near, double far, double fovDeg) {
		super(loc, ref, up, near, far);
		d_fov = Math.toRadians(fovDeg);
	}

	@Override protected CameraRecord.IFrustumRecord getFrustumRecord() { return new FrustumRecord(d_fov); }

	@Override
	protected void applyFrustum(CameraRecord.IFrustumRecord rec) {
		if (rec instanceof FrustumRecord) d_fov = ((FrustumRecord) rec).fov;
	}

	@Override
	public Camera createCopyCam() {
		PerspectiveCamera c = new PerspectiveCamera(d_loc, d_ref, d_up, d_near, d_far, Math.toDegrees(d_fov));
		c.apply(capture());
		return c;
	}

	@Override protected double halfHeight() { return Math.tan(d_fov / 2) / d_zoom; }

	@Override protected boolean isPerspective() { return true; }

	@Override
	protected double fitRadius(double radius, double aspect) {
		double half = Math.min(d_fov / 2, Math.atan(Math.tan(d_fov / 2) * aspect));
		return radius / Math.sin(half);
	}

	@Override
	public synchronized void zoom(double factor) {
		if (factor <= 0) return;
		Vector3d back = new Vector3d();
		back.sub(d_loc, d_ref);
		back.scale(1 / factor);
		d_loc.add(d_ref, back);
	}
}
