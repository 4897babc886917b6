// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.util.Pair;

/** Receives the primitives found inside a pick volume. */
public interface IBoxCollector
{
	void addNonFace(Object item, int geomId, IPrimElements elems) throws CancelObjectPicking;

	void addFace(Object item, int faceIx, Supplier<Pair<Point3d, Vector3d>> nearestPoint, IPrimElements elems)
			throws CancelObjectPicking;
}
