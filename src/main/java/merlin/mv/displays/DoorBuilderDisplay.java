/*
 * Previews a door while a DoorBuilder is edited, reacting to depth, forced-exit, location and
 * width changes. The geometry is the door from the builder's current search result, or null when
 * there is no result.
 */
package merlin.mv.displays;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.data.egress.geom.EgressDoor$SearchResult;

public class DoorBuilderDisplay extends APropsDisplay<DoorBuilder> {
	public DoorBuilderDisplay(ModelView mv) {
		super(mv);
	}
	
	
	@Override
	protected Object[] getInterestingChanges() {
		return new Object[] {
			DoorBuilder.DEPTH_CHANGED,
			DoorBuilder.FORCEEXIT_CHANGED,
			DoorBuilder.LOC_CHANGED,
			DoorBuilder.WIDTH_CHANGED,
		};
	}

	@Override
	protected IMerlinGeomSrc constructGeom(DoorBuilder builder) {
		EgressDoor$SearchResult res = builder.getSearchResult();
		return (res != null ? res.door : null);
	}
}
