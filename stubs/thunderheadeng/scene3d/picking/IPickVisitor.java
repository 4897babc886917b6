// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * A ray-pick collector that is handed each face hit of objects of type T, with the geometry node
 * of the object (see {@link IPickable#pickPoints(Object, Supplier, IIsectCollector, IIsectFilter,
 * Point3d, Vector3d, double, thunderheadeng.geometry.search.ITest)}).
 */
@FunctionalInterface
public interface IPickVisitor<T> extends IIsectCollector {

	/** A face hit: the point, with the face it lies on. */
	class Hit extends Point3d {
		private static final long serialVersionUID = 1L;

		private final transient Supplier<IFace> d_face;

		public Hit(Point3d p, Supplier<IFace> face) {
			super(p);
			d_face = face;
		}

		/** The face hit (the surface function the point lies on), or null. */
		public IFace getFunction() {
			return d_face == null ? null : d_face.get();
		}
	}

	/**
	 * Called for each face hit of obj: node is the geometry picked (null when the hit did not
	 * come from geometry), props the display props of the face, faceIndex its primitive index.
	 */
	void visit(T obj, Hit hit, IGeomNode node, IPrimProps props, int faceIndex);

	/** A face hit reported without its geometry node. */
	@SuppressWarnings("unchecked")
	@Override
	default void addFace(Object ctx, Point3d pnt, int iface, Supplier<IFace> faceProvider, Supplier<Vector3d> normalProvider,
			IPrimElements tess, IPrimProps props) {
		visit((T) ctx, new Hit(pnt, faceProvider), null, props, iface);
	}
}
