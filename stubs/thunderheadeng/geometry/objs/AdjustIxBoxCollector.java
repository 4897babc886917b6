// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.util.Pair;

/** Passes hits on to another collector with their primitive indices mapped. */
public class AdjustIxBoxCollector implements IBoxCollector
{
	private final IBoxCollector d_target;
	private final IntUnaryOperator d_map;

	public AdjustIxBoxCollector(IBoxCollector target, IntUnaryOperator map)
	{
		d_target = target;
		d_map = map;
	}

	@Override
	public void addNonFace(Object item, int geomId, IPrimElements elems) throws CancelObjectPicking
	{
		d_target.addNonFace(item, d_map.applyAsInt(geomId), elems);
	}

	@Override
	public void addFace(Object item, int faceIx, Supplier<Pair<Point3d, Vector3d>> nearestPoint, IPrimElements elems)
			throws CancelObjectPicking
	{
		d_target.addFace(item, d_map.applyAsInt(faceIx), nearestPoint, elems);
	}
}
