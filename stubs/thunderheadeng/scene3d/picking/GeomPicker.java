// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.util.Pair;

/**
 * Finds the geometry under a screen point or inside a screen rectangle, by intersecting the pick
 * ray (or volume) with the geometry of the pickable objects of a pick root.
 */
public class GeomPicker {
	/** Pick tolerance around the ray, in pixels. */
	private static final double PICK_PIXELS = 5;
	/** Ray length when the camera's far distance is infinite. */
	private static final double MAX_LENGTH = 1e7;

	private final IPickRoot d_root;
	private final View d_view;
	private boolean d_occlusion = true;

	public GeomPicker(IPickRoot root, View view) {
		d_root = root;
		d_view = view;
	}

	/** Whether hits hidden behind faces are dropped. */
	public void setOcclusionFilteringEnabled(boolean b) { d_occlusion = b; }

	public boolean isOcclusionFilteringEnabled() { return d_occlusion; }

	private static final class Hit {
		final IsectInfo info;
		final double dist;
		final IPickConfig config;

		Hit(IsectInfo info, double dist, IPickConfig config) {
			this.info = info;
			this.dist = dist;
			this.config = config;
		}
	}

	/** The hits under screen point p of view (the picker's own view when null), nearest first. */
	public List<IsectInfo> pick(View view, Point2d p, IIsectFilter filter, SnapMode mode) {
		final View v = view != null ? view : d_view;
		List<IsectInfo> res = new ArrayList<>();
		if (v == null || v.getCamera() == null || mode == SnapMode.NONE) return res;
		final IIsectFilter pickFilter = mode == SnapMode.FILTERED_ONE_PASS ? filter : new DefaultFilter<Object>();
		final Pair<Point3d, Vector3d> ray = v.getPickRay(p);
		final Point3d org = ray.v1;
		final Vector3d dir = new Vector3d(ray.v2);
		if (dir.lengthSquared() == 0) return res;
		dir.normalize();
		double far = v.getCamera().getFar();
		final double length = Double.isInfinite(far) || far <= 0 ? MAX_LENGTH : far;
		Point3d refScreen = v.worldToScreen(v.getCamera().getReference());
		Point3d a = v.screenToWorld(new Point3d(p.x, p.y, refScreen.z));
		Point3d b = v.screenToWorld(new Point3d(p.x + PICK_PIXELS, p.y, refScreen.z));
		final double radius = a.distance(b);
		final ITest<AABox> test = new RayAABoxTest(org, dir, length, radius);

		final List<Hit> hits = new ArrayList<>();
		IPickSession session = d_root.beginPicking();
		session.begin();
		try {
			for (IPickConfig config : session.getPickConfigs()) {
				final IIsectCollector collector = new IIsectCollector() {
					private void add(GeomType type, Object ctx, Point3d pnt, Supplier<?> prim, Supplier<Vector3d> normal,
							IPrimElements elems, IPrimProps props, Supplier<IFace> face) {
						if (pnt == null) return;
						ConvexHull clip = config.getClippingRegion();
						if (clip != null && !clip.classify(pnt, 1e-9).positive) return;
						Vector3d d = new Vector3d();
						d.sub(pnt, org);
						hits.add(new Hit(new IsectInfo(type, ctx, new Point3d(pnt), prim, normal, elems, props, face),
								d.dot(dir), config));
					}

					@Override
					public void addFace(Object ctx, Point3d pnt, int iface, Supplier<IFace> faceProvider,
							Supplier<Vector3d> normalProvider, IPrimElements tess, IPrimProps props) {
						add(GeomType.FACE, ctx, pnt, faceProvider, normalProvider, tess, props, faceProvider);
					}

					@Override
					public void addNonFace(Object ctx, Point3d pnt, GeomType type, int index, IPrimElements elems) {
						// an edge or a vertex counts only within the pick radius of the ray
						if (pnt != null && Util3D.cross(Util3D.vector(org, pnt), dir).length() > radius) return;
						add(type, ctx, pnt, null, null, elems, null, null);
					}

					@Override
					public void addInfinite(Object ctx, Point3d pnt, GeomType type, IPrimitive prim) {
						add(type, ctx, pnt, () -> prim, null, null, null, null);
					}
				};
				config.find(test, (IPickable obj, thunderheadeng.geometry.search.Containment c) -> {
					if (!session.isVisible(config, obj)) return;
					session.pickPoints(obj, collector, pickFilter, org, dir, length, test);
				}, false);
			}

			// drop hits behind the nearest occluding face
			if (d_occlusion) {
				double nearestFace = Double.POSITIVE_INFINITY;
				for (Hit h : hits) {
					if (h.info.searchType == GeomType.FACE && session.isOcclusionSource(h.info.obj)) {
						nearestFace = Math.min(nearestFace, h.dist);
					}
				}
				final double limit = nearestFace + radius;
				final boolean autoSnap = mode == SnapMode.ANY;
				hits.removeIf(h -> h.dist > limit && session.isOcclusionTarget(h.info.obj, autoSnap));
			}
			if (mode == SnapMode.FILTERED_TWO_PASS && filter != null) {
				hits.removeIf(h -> !(filter.acceptPickObject(h.info.obj) && filter.acceptGeomType(h.info.obj, h.info.searchType)));
			}
			final double tol = radius;
			hits.sort(Comparator.<Hit>comparingDouble(h -> Math.floor(h.dist / Math.max(tol, 1e-12)))
					.thenComparing((h1, h2) -> session.compare(h1.info.obj, h2.info.obj))
					.thenComparingDouble(h -> h.dist));
		} finally {
			session.end();
		}
		for (Hit h : hits) res.add(h.info);
		return res;
	}

	/** The objects inside the screen rectangle from p0 to p1 of view (the picker's own when null). */
	public List<IsectInfo> pickBox(View view, Point2d p0, Point2d p1, IIsectFilter filter) {
		final View v = view != null ? view : d_view;
		final List<IsectInfo> res = new ArrayList<>();
		if (v == null || v.getCamera() == null) return res;
		final ConvexHull hull = v.toFrustum(p0, p1).toConvexHull();
		final ITest<AABox> test = hull;
		final List<Object> found = new ArrayList<>();
		IPickSession session = d_root.beginPicking();
		session.begin();
		try {
			for (IPickConfig config : session.getPickConfigs()) {
				final IBoxCollector collector = new IBoxCollector() {
					@Override
					public void addNonFace(Object item, int geomId, IPrimElements elems) throws CancelObjectPicking {
						add(item, GeomType.EDGE, null);
					}

					@Override
					public void addFace(Object item, int faceIx, Supplier<Pair<Point3d, Vector3d>> nearest,
							IPrimElements elems, IPrimProps props) throws CancelObjectPicking {
						add(item, GeomType.FACE, nearest);
					}

					private void add(Object item, GeomType type, Supplier<Pair<Point3d, Vector3d>> nearest)
							throws CancelObjectPicking {
						if (found.contains(item)) throw new CancelObjectPicking();
						found.add(item);
						Pair<Point3d, Vector3d> pn = nearest == null ? null : nearest.get();
						res.add(new IsectInfo(type, item, pn == null ? null : pn.v1, null, pn == null ? null : () -> pn.v2,
								null, null, null));
						throw new CancelObjectPicking(); // one entry per object
					}
				};
				config.find(test, (IPickable obj, thunderheadeng.geometry.search.Containment c) -> {
					if (!session.isVisible(config, obj)) return;
					try {
						session.pickBox(obj, collector, filter, hull);
					} catch (UnsatisfiedLinkError e) {
						// picked by the native renderer itself (agents), which is not here: finds nothing
					}
				}, false);
			}
		} finally {
			session.end();
		}
		return res;
	}
}
