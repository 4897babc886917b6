// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

/** Receives the hits of a ray pick. Collectors take the kinds of hits they care about. */
public interface IIsectCollector {
	/** Called now and then during a pick; throws to stop it. */
	default void validate() throws CancellationException {
	}

	/** A face was hit at pnt. */
	default void addFace(Object ctx, Point3d pnt, int iface, Supplier<IFace> faceProvider,
			Supplier<Vector3d> normalProvider, IPrimElements tess, IPrimProps props) {
	}

	/** A line or point (kind type) was hit at pnt. */
	default void addNonFace(Object ctx, Point3d pnt, GeomType type, int index, IPrimElements elems) {
	}

	/** An unbounded object (such as a snap grid) was hit at pnt. */
	default void addInfinite(Object ctx, Point3d pnt, GeomType type, IPrimitive prim) {
	}
}
