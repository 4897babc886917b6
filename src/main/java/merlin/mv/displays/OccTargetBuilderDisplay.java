/*
 * Builds a preview OccTarget from the builder's current properties, or returns null while the
 * builder is invalid.
 */
package merlin.mv.displays;

import merlin.builders.OccTargetBuilder;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

import thunderheadeng.units.UnitDouble;

public class OccTargetBuilderDisplay extends APropsDisplay<OccTargetBuilder>
{
	public OccTargetBuilderDisplay(ModelView mv)
	{
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges()
	{
		// Each of these five keys is also read in constructGeom, which additionally reads ROOM.
		return new Object[] { OccTarget.RADIUS, OccTarget.LOCATION, OccTarget.ROOM_NORMAL, OccTarget.ORIENT, OccTarget.PRIORITY };
	}

	@Override
	protected IMerlinGeomSrc constructGeom(OccTargetBuilder props)
	{
		if(!props.isValid())
			return null;
		OccTarget ret = new OccTarget("");
		// Room, room normal and location are applied together in a single setLocation call.
		ret.setLocation(props.get(OccTargetBuilder.ROOM), props.get(OccTarget.ROOM_NORMAL), props.get(OccTarget.LOCATION));
		ret.set(OccTarget.RADIUS, (UnitDouble)props.get(OccTarget.RADIUS));
		ret.set(OccTarget.ORIENT, props.get(OccTarget.ORIENT));
		ret.set(OccTarget.PRIORITY, props.get(OccTarget.PRIORITY));
		ret.setVisible(true);
		return ret;
	}
}
