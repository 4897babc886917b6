// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing; camera geometry is computed.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.util.Pair;

/**
 * A camera: where it is (loc), what it looks at (ref), which way is up, its clip distances and
 * zoom. Subclasses give the projection. Screen points are pixels from the top left of a viewport
 * of the given size.
 */
public abstract class Camera extends ANativeObject {
	private static final long serialVersionUID = 1L;

	/** Used for screen depth when the far distance is infinite. */
	private static final double FAR_LIMIT = 1e7;

	protected final Point3d d_loc = new Point3d();
	protected final Point3d d_ref = new Point3d();
	protected final Vector3d d_up = new Vector3d();
	protected double d_near;
	protected double d_far;
	protected double d_zoom = 1;
	protected final Point2d d_zoomLoc = new Point2d();

	protected Camera(Point3d loc, Point3d ref, Vector3d up, double near, double far) {
		d_loc.set(loc);
		d_ref.set(ref);
		d_up.set(up);
		d_near = near;
		d_far = far;
	}

	@Override
	public Class<?> resolveNativeClass() {
		return Camera.class;
	}

	public Point3d getLocation() { return new Point3d(d_loc); }

	public Point3d getReference() { return new Point3d(d_ref); }

	public Vector3d getUpVector() { return new Vector3d(d_up); }

	/** From the location to the reference point. */
	public Vector3d getViewVector() {
		Vector3d v = new Vector3d();
		v.sub(d_ref, d_loc);
		return v;
	}

	public double getFar() { return d_far; }

	public synchronized void set(Point3d loc, Point3d ref, Vector3d up) {
		d_loc.set(loc);
		d_ref.set(ref);
		d_up.set(up);
	}

	/** The projection part of the state. */
	protected abstract CameraRecord.IFrustumRecord getFrustumRecord();

	/** Takes the projection part of a state (records of other projections are ignored). */
	protected abstract void applyFrustum(CameraRecord.IFrustumRecord rec);

	/** A camera of the same kind and state. */
	public abstract Camera createCopyCam();

	/** The state of this camera. */
	public synchronized CameraRecord capture() {
		return new CameraRecord(d_loc, d_ref, d_up, d_zoom, d_zoomLoc, d_near, d_far, getFrustumRecord());
	}

	/** Takes the state rec. */
	public synchronized void apply(CameraRecord rec) {
		d_loc.set(rec.loc);
		d_ref.set(rec.ref);
		d_up.set(rec.up);
		d_zoom = rec.zoom;
		d_zoomLoc.set(rec.zoomLoc);
		d_near = rec.near;
		d_far = rec.far;
		if (rec.frustum != null) applyFrustum(rec.frustum);
	}

	/** Unit vectors: forward (view direction), right and up of the screen. */
	protected synchronized Vector3d[] axes() {
		Vector3d f = getViewVector();
		if (f.lengthSquared() == 0) f.set(0, 0, -1);
		f.normalize();
		Vector3d r = new Vector3d();
		r.cross(f, d_up);
		if (r.lengthSquared() < 1e-24) {
			Vector3d alt = Math.abs(f.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0);
			r.cross(f, alt);
		}
		r.normalize();
		Vector3d u = new Vector3d();
		u.cross(r, f);
		return new Vector3d[] { f, r, u };
	}

	/** The plane through the reference point facing the camera. */
	public Plane3d getRefPlane() {
		Vector3d n = axes()[0];
		n.negate();
		return new Plane3d(n, getReference());
	}

	/** Half the view height (tangent for perspective, world units for ortho) with zoom. */
	protected abstract double halfHeight();

	/** Whether rays spread from the location (perspective) or run parallel (ortho). */
	protected abstract boolean isPerspective();

	/**
	 * The pick ray through screen point (sx, sy): origin and direction. The direction's component
	 * along the view is 1, so origin + d direction lies at view depth d (for ortho, origin is
	 * at the camera's plane).
	 */
	public Pair<Point3d, Vector3d> getRay(double sx, double sy, int w, int h) {
		Vector3d[] a = axes();
		double nx = w > 0 ? 2 * sx / w - 1 : 0;
		double ny = h > 0 ? 1 - 2 * sy / h : 0;
		double hh = halfHeight();
		double hw = hh * (h > 0 ? (double) w / h : 1);
		Point3d org = getLocation();
		Vector3d dir = new Vector3d(a[0]);
		if (isPerspective()) {
			dir.scaleAdd(nx * hw, a[1], dir);
			dir.scaleAdd(ny * hh, a[2], dir);
		} else {
			org.scaleAdd(nx * hw, a[1], org);
			org.scaleAdd(ny * hh, a[2], org);
		}
		return new Pair<>(org, dir);
	}

	/** The world point at screen (p.x, p.y) and depth p.z (0 at near, 1 at far). */
	public Point3d screenToWorld(Point3d p, int w, int h) {
		Pair<Point3d, Vector3d> ray = getRay(p.x, p.y, w, h);
		double far = Double.isInfinite(d_far) ? Math.max(FAR_LIMIT, d_near) : d_far;
		double d = d_near + p.z * (far - d_near);
		Point3d res = new Point3d(ray.v1);
		res.scaleAdd(d, ray.v2, res);
		return res;
	}

	/** The screen point (x, y) of world point p, with its depth (0 at near, 1 at far) as z. */
	public Point3d worldToScreen(Point3d p, int w, int h) {
		Vector3d[] a = axes();
		Vector3d v = new Vector3d();
		v.sub(p, d_loc);
		double d = v.dot(a[0]);
		double x = v.dot(a[1]), y = v.dot(a[2]);
		if (isPerspective()) {
			if (d == 0) d = 1e-12;
			x /= d;
			y /= d;
		}
		double hh = halfHeight();
		double hw = hh * (h > 0 ? (double) w / h : 1);
		double far = Double.isInfinite(d_far) ? Math.max(FAR_LIMIT, d_near) : d_far;
		return new Point3d((x / hw + 1) * w / 2, (1 - y / hh) * h / 2, (d - d_near) / (far - d_near));
	}

	/**
	 * Makes box usable for fitting a view: an empty box (or none) becomes a cube of side minSize at
	 * the origin, a point a cube of that side about it.
	 */
	public AABox ensureValidForReset(AABox box, double minSize) {
		if (box == null) box = new AABox();
		if (!box.isValid()) {
			box.add(new Point3d(-minSize / 2, -minSize / 2, -minSize / 2));
			box.add(new Point3d(minSize / 2, minSize / 2, minSize / 2));
		} else if (box.getMaxX() - box.getMinX() < 1e-9 && box.getMaxY() - box.getMinY() < 1e-9
				&& box.getMaxZ() - box.getMinZ() < 1e-9) {
			Point3d c = new Point3d(box.getMinX(), box.getMinY(), box.getMinZ());
			box.add(new Point3d(c.x - minSize / 2, c.y - minSize / 2, c.z - minSize / 2));
			box.add(new Point3d(c.x + minSize / 2, c.y + minSize / 2, c.z + minSize / 2));
		}
		return box;
	}

	/** Looks along viewDir (with up) so that box fills a w x h viewport. */
	public synchronized void reset(Vector3d viewDir, Vector3d up, AABox box, int w, int h) {
		Vector3d f = new Vector3d(viewDir);
		if (f.lengthSquared() == 0) f = getViewVector();
		f.normalize();
		d_up.set(up);
		d_zoom = 1;
		d_zoomLoc.set(0, 0);
		fit(f, box, w, h);
	}

	/** Keeps the view direction and moves so that box fills a w x h viewport. */
	public synchronized void fillView(AABox box, int w, int h) {
		fit(axes()[0], box, w, h);
	}

	private void fit(Vector3d f, AABox box, int w, int h) {
		Point3d c = new Point3d((box.getMinX() + box.getMaxX()) / 2, (box.getMinY() + box.getMaxY()) / 2,
				(box.getMinZ() + box.getMaxZ()) / 2);
		double dx = box.getMaxX() - box.getMinX(), dy = box.getMaxY() - box.getMinY(), dz = box.getMaxZ() - box.getMinZ();
		double radius = Math.max(Math.sqrt(dx * dx + dy * dy + dz * dz) / 2, 1e-6);
		double aspect = w > 0 && h > 0 ? (double) w / h : 1;
		double dist = fitRadius(radius, aspect);
		d_ref.set(c);
		d_loc.scaleAdd(-dist, f, c);
	}

	/** Sets the projection so that a sphere of the radius at the reference point fills the view; gives the distance of the camera from it. */
	protected abstract double fitRadius(double radius, double aspect);

	/** Turns the camera about the reference point: yaw about the up vector, pitch about the screen's right axis (radians). */
	public synchronized void orbit(double yaw, double pitch) {
		Vector3d[] a = axes();
		Matrix3d m = new Matrix3d();
		m.set(new AxisAngle4d(d_up, yaw));
		Matrix3d p = new Matrix3d();
		p.set(new AxisAngle4d(a[1], pitch));
		m.mul(p);
		Vector3d back = new Vector3d();
		back.sub(d_loc, d_ref);
		m.transform(back);
		Vector3d newF = new Vector3d(back);
		newF.negate();
		newF.normalize();
		if (Math.abs(newF.dot(d_up)) / d_up.length() > 0.999) return; // would look straight along up
		d_loc.add(d_ref, back);
	}

	/** Moves the camera and its reference point by (dx, dy) screen pixels of a w x h viewport. */
	public synchronized void pan(double dx, double dy, int w, int h) {
		Vector3d[] a = axes();
		double unit = 2 * halfHeight() / Math.max(h, 1);
		if (isPerspective()) unit *= getViewVector().length();
		Vector3d mv = new Vector3d();
		mv.scaleAdd(-dx * unit, a[1], mv);
		mv.scaleAdd(dy * unit, a[2], mv);
		d_loc.add(mv);
		d_ref.add(mv);
	}

	/** Zooms in by factor (above 1: closer). */
	public abstract void zoom(double factor);
}
