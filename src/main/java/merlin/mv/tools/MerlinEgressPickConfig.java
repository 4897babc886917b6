/*
 * Picks objects that lie outside floor clipping, over the whole scene. Each search marks the agent
 * renderer as intersecting, adds extra snap targets, then adds the session's geometry that no
 * floor clips.
 */
package merlin.mv.tools;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickable;

class MerlinEgressPickConfig implements IPickConfig
{
	final MerlinPickSession d_session;
	
	MerlinEgressPickConfig(MerlinPickSession session)
	{
		d_session = session;
	}
	
	@Override
	public ConvexHull getClippingRegion()
	{
		return new ConvexHull(new Plane3d[0]); //accepts all
	}
	
	@Override
	public void find(ITest<AABox> test, IResult<IPickable> result, boolean test2d)
	{
		// The agent renderer is marked before any bounds test, so agents stay pickable on every
		// search through this config.
		result.mark(d_session.d_root.d_renderer, Containment.INTERSECTS);
		d_session.findAdditionalSnaps(test, result);
		// Passing false asks the session for geometry not clipped by a floor.
		d_session.find(test, result, test2d, false);
	}
}
