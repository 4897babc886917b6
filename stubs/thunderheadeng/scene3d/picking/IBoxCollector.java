// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

/** Receives the primitives found inside a pick volume. */
public interface IBoxCollector {
	/** A line or point primitive (index geomId) lies in the volume. */
	void addNonFace(Object item, int geomId, IPrimElements elems) throws CancelObjectPicking;

	/** A face (index faceIx) lies in the volume; nearestPoint gives a point of it and its normal. */
	void addFace(Object item, int faceIx, Supplier<Pair<Point3d, Vector3d>> nearestPoint, IPrimElements elems,
			IPrimProps props) throws CancelObjectPicking;
}
