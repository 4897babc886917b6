// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Base of face primitives defined elsewhere: one face primitive. */
public abstract class AFace extends APrimGeom implements IFace
{
	private static final long serialVersionUID = 1L;

	@Override
	protected int primKind()
	{
		return FACES;
	}

	@Override
	public abstract IFace optimize(IPointOptimizer optimizer);

	@Override
	public abstract IFace transform(thunderheadeng.geometry.objs.transform.TransformInfo xform, int flags);

	/** Subclasses override pickBox; a plain face inside the hull bounds is reported whole. */
	@Override
	protected void pickBoxPrim(Object ctx, IIsectFilter filter, ConvexHull hull, IBoxCollector hits) throws CancelObjectPicking
	{
		hits.addFace(ctx, 0, null, thunderheadeng.geometry.objs.elem.IPrimElements.NONE);
	}
}
