// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Immutable geometry: points, curves, faces, meshes and groups of them. Primitive type masks:
 * bit 0 (1) faces, bit 1 (2) curves, bit 2 (4) points.
 */
public interface IGeom extends IGeomObject
{
	int FACES = 1;
	int CURVES = 2;
	int POINTS = 4;
	int ALL = 7;

	/** A primitive found by a search, with its index in the geometry (-1 if it has none). */
	class FoundPrimitive implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final int index;
		public final IPrimitive prim;

		public FoundPrimitive(int index, IPrimitive prim)
		{
			this.index = index;
			this.prim = prim;
		}
	}

	/** A copy with points merged by the optimizer (this if nothing changes). */
	IGeom optimize(IPointOptimizer optimizer);

	/** @return true if the geometry has no volume (a shell, not a solid). */
	boolean isShell();

	boolean isAxisAlignedBlock(TransformInfo xform);

	/** Transforms the geometry accepts. */
	IDOF getDOF();

	/** Transforms under which the geometry keeps its kind. */
	IDOF getRetainingDOF();

	IGeom transform(TransformInfo xform, int flags);

	/** Number of primitives of the kinds in primMask. */
	int getNumPrims(int primMask);

	/** The kind (mask bit) of each primitive of the kinds in primMask, in order. */
	Iterator<Byte> iteratePrimTypes(int primMask);

	boolean canExplode();

	/** Adds the parts of this geometry to, and returns, to. */
	Collection<IGeom> explode(Collection<IGeom> to);

	/** Adds the bounds of this geometry to bb and returns it. */
	AABox getBoundingBox(AABox bb);

	/** Reports the primitives touching the hull. */
	void pickBox(Object ctx, IElemSource<Boolean> primFilter, IIsectFilter filter, ConvexHull hull, IBoxCollector hits)
			throws CancelObjectPicking;

	/** Reports the points where the ray org + t * dir (t in 0..length; curves and points within test's width) hits. */
	void pickPoints(IIsectCollector collector, IIsectFilter filter, Object ctx, IElemSource<Boolean> primFilter, Point3d org,
			Vector3d dir, double length, ITest<AABox> test);

	/** Reports the primitives whose bounds pass the test. */
	void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

	/** Reports every primitive. */
	void getAll(IResult<? super IPrimitive> result);
}
