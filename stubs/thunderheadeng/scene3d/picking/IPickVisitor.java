// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

/** A ray-pick collector that is handed each face hit of objects of type T. */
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

	/** Called for each face hit of obj; elems are the elements of the face, props its display props. */
	void visit(T obj, Hit hit, IPrimElements elems, IPrimProps props, int faceIndex);

	@SuppressWarnings("unchecked")
	@Override
	default void addFace(Object ctx, Point3d pnt, int iface, Supplier<IFace> faceProvider, Supplier<Vector3d> normalProvider,
			IPrimElements tess, IPrimProps props) {
		visit((T) ctx, new Hit(pnt, faceProvider), tess, props, iface);
	}
}
