/*
 * Turns a goto action builder into waypoint geometry for display, but only for a valid builder of
 * waypoint type.
 */
package merlin.mv.displays;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class GotoBuilderDisplay extends APropsDisplay<GotoActionBuilder> {

	public GotoBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		return new Object[]{
				GotoActionBuilder.DEST_CHANGED,
				GotoActionBuilder.ARRIVE_RADIUS_CHANGED,
				GotoActionBuilder.VALIDITY};
	}

	@Override
	protected IMerlinGeomSrc constructGeom(GotoActionBuilder obj) {
		// Null means nothing is drawn, both for non-waypoint builder types and for invalid input.
		if (obj.getType() != GotoActionBuilder.Type.WAYPOINT || !obj.isValid()) {
			return null;
		}
		
		// The destination is read in Geometry.LENGTH_UNIT, and the waypoint name is left empty.
		return new GotoWaypoint("", obj.getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT), obj.getRoom(), obj.getRoomNormal(), obj.getArriveRadius());
	}
}
