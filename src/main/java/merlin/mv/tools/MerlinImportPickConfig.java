/*
 * Picks geometry that a floor clips. Each config carries one clipping hull chosen by the session
 * and sends every search back to the session with imports set to true, so only floor-filtered
 * geometry is marked.
 */
package merlin.mv.tools;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickable;

class MerlinImportPickConfig implements IPickConfig
{
	final MerlinPickSession d_session;
	/**
	 * Either one visible floor's clipping region or a hull with no planes when no floor clips
	 * anything.
	 */
	private final ConvexHull d_clip;
	
	public MerlinImportPickConfig(MerlinPickSession session, ConvexHull clippingRegion)
	{
		d_session = session;
		d_clip = clippingRegion;
	}
	
	@Override
	public ConvexHull getClippingRegion()
	{
		return d_clip;
	}
	
	@Override
	public void find(ITest<AABox> test, IResult<IPickable> result, boolean test2d)
	{
		d_session.find(test, result, test2d, true);
	}
}
