// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.Pair;

/** Something a pick ray or pick volume can hit. */
public interface IPickable {
	/** Props for geometry that is only picked, never drawn. */
	IPropsSrc DEF_PROPS = new UniformProps(IPrimProps.DEF);

	/** Offers every pickable object (accepted by filter) to accept. */
	void getAll(Consumer<Object> accept, IIsectFilter filter);

	/** Picks along the ray org + t dir (t in 0..length), within pred's width (a ray test's) for lines and points. */
	void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d org, Vector3d dir, double length,
			ITest<AABox> pred);

	/** Picks what lies in hull. */
	void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull);

	/** As {@link #pickPoints(IIsectCollector, IIsectFilter, Point3d, Vector3d, double, ITest)}, with display options. */
	default void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d org, Vector3d dir, double radius,
			ITest<AABox> pred, IDisplayProps dispProps) {
		pickPoints(collector, filter, org, dir, radius, pred);
	}

	/**
	 * Picks along the ray for a visitor; filter tells which objects (of the visitor's type) count
	 * (a {@link DefaultFilter} also tells which kinds of primitives).
	 */
	default <T> void pickPoints(IPickVisitor<T> visitor, Predicate<? super T> filter, Point3d org, Vector3d dir,
			double radius, ITest<AABox> pred) {
		IIsectFilter f;
		if (filter instanceof IIsectFilter) {
			f = (IIsectFilter) filter;
		} else {
			f = new IIsectFilter() {
				@Override public boolean acceptPickObjType(Class<?> type) { return true; }

				@SuppressWarnings("unchecked")
				@Override
				public boolean acceptPickObject(Object obj) {
					try {
						return filter.test((T) obj);
					} catch (ClassCastException e) {
						return false;
					}
				}

				@Override public boolean acceptGeomType(Object obj, GeomType type) { return true; }
			};
		}
		pickPoints(visitor, f, org, dir, radius, pred);
	}

	/** As {@link #pickBox(IBoxCollector, IIsectFilter, ConvexHull)}, with display options. */
	default void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull, IDisplayProps dispProps) {
		pickBox(collector, filter, hull);
	}

	/**
	 * Picks the geometry given by geom (for src) along a ray; hits carry the props of their
	 * primitive. All primitives of the geometry may be hit.
	 */
	static void pickPoints(Object src, Supplier<DisplayGeom> geom, IIsectCollector collector, IIsectFilter filter,
			Point3d org, Vector3d dir, double radius, ITest<AABox> pred) {
		if (!filter.acceptPickObject(src)) return;
		final DisplayGeom dg = geom.get();
		if (dg == null) return;
		dg.node.flatten().getLocalGeom().pickPoints(new thunderheadeng.geometry.objs.IIsectCollector() {
			@Override
			public void addFace(Object ctx, Point3d pnt, int iface, Supplier<IFace> face, Supplier<Vector3d> normal,
					IPrimElements elems) {
				collector.validate();
				IPrimProps props = dg.props.get(Math.max(iface, 0));
				if (collector instanceof IPickVisitor) {
					@SuppressWarnings("unchecked")
					IPickVisitor<Object> v = (IPickVisitor<Object>) collector;
					v.visit(ctx, new IPickVisitor.Hit(pnt, face), dg.node, props, iface);
				} else {
					collector.addFace(ctx, pnt, iface, face, normal, elems, props);
				}
			}

			@Override
			public void addNonFace(Object ctx, Point3d pnt, GeomType type, int index, IPrimElements elems) {
				collector.validate();
				collector.addNonFace(ctx, pnt, type, index, elems);
			}
		}, filter, src, null, org, dir, radius, pred);
	}

	/** Picks the geometry given by geom (for src) inside hull. */
	static void pickBox(Object src, Supplier<DisplayGeom> geom, IBoxCollector collector, IIsectFilter filter,
			ConvexHull hull) {
		if (!filter.acceptPickObject(src)) return;
		final DisplayGeom dg = geom.get();
		if (dg == null) return;
		try {
			dg.node.flatten().getLocalGeom().pickBox(src, null, filter, hull, new thunderheadeng.geometry.objs.IBoxCollector() {
				@Override
				public void addNonFace(Object item, int geomId, IPrimElements elems) throws CancelObjectPicking {
					collector.addNonFace(item, geomId, elems);
				}

				@Override
				public void addFace(Object item, int faceIx, Supplier<Pair<Point3d, Vector3d>> nearest, IPrimElements elems)
						throws CancelObjectPicking {
					collector.addFace(item, faceIx, nearest, elems, dg.props.get(Math.max(faceIx, 0)));
				}
			});
		} catch (CancelObjectPicking e) {
			// the collector has what it needs from this object
		}
	}
}
