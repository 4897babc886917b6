// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing; camera geometry is computed.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A camera without perspective: parallel rays over a view of a given world height. */
public class OrthoCamera extends Camera {
	private static final long serialVersionUID = 1L;

	/** The projection of an ortho camera: the world height of its view. */
	public static class FrustumRecord implements CameraRecord.IFrustumRecord {
		private static final long serialVersionUID = 1L;

		public final double worldHeight;

		public FrustumRecord(double worldHeight) {
			this.worldHeight = worldHeight;
		}

		@Override public boolean equals(Object o) { return o instanceof FrustumRecord && ((FrustumRecord) o).worldHeight == worldHeight; }

		@Override public int hashCode() { return Objects.hashCode(worldHeight); }
	}

	private double d_worldHeight;

	public OrthoCamera(Point3d loc, Point3d ref, Vector3d up, double near, double far, double worldHeight) {
		super(loc, ref, up, near, far);
		d_worldHeight = worldHeight;
	}

	@Override protected CameraRecord.IFrustumRecord getFrustumRecord() { return new FrustumRecord(d_worldHeight); }

	@Override
	protected void applyFrustum(CameraRecord.IFrustumRecord rec) {
		if (rec instanceof FrustumRecord) d_worldHeight = ((FrustumRecord) rec).worldHeight;
	}

	@Override
	public Camera createCopyCam() {
		OrthoCamera c = new OrthoCamera(d_loc, d_ref, d_up, d_near, d_far, d_worldHeight);
		c.apply(capture());
		return c;
	}

	@Override protected double halfHeight() { return d_worldHeight / 2 / d_zoom; }

	@Override protected boolean isPerspective() { return false; }

	@Override
	protected double fitRadius(double radius, double aspect) {
		d_worldHeight = 2 * radius * Math.max(1, 1 / aspect);
		d_zoom = 1;
		return Math.max(2 * radius, d_near + radius);
	}

	@Override
	public synchronized void zoom(double factor) {
		if (factor > 0) d_zoom *= factor;
	}
}
