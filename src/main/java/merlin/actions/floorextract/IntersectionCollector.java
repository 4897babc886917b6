/*
 * Picking callback that only records whether any face was hit. The caller passes a one-element
 * boolean array so the result can be read back after picking ends.
 */
package merlin.actions.floorextract;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.util.Pair;

class IntersectionCollector implements IBoxCollector {

	final boolean[] intersected;
	
	IntersectionCollector(GenerateModelFromBIM x, boolean[] intersected) {
		this.intersected = intersected;
	}
	
	/**
	 * Hits on things other than faces are ignored and do not set the flag.
	 */
	@Override public void addNonFace(final Object item, final int geomId, final IPrimElements geomSrc) throws CancelObjectPicking {}

	@Override
	public void addFace(final Object item, final int faceIx,
			final Supplier<Pair<Point3d, Vector3d>> nearestPoint, final IPrimElements geomSrc, final IPrimProps geom)
			throws CancelObjectPicking {

		// The flag is set before the throw, so the caller still sees the hit after picking is
		// cancelled.
		intersected[0] = true;

		// Throwing ends the search at the first face, because one hit is enough.
		throw new CancelObjectPicking();
	}
}
