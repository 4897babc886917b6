/*
 * Previews a CreateAttractor action from its builder and reacts to location and validity changes.
 * Geometry is built only in fixed-location mode with location, room and room normal all set;
 * otherwise null is returned. The fixed location is converted to a Point3d in Geometry.LENGTH_UNIT
 * and passed on with the builder's attractors.
 */
package merlin.mv.displays;

import merlin.builders.CreateAttractorActionBuilder;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class CreateAttractorBuilderDisplay extends APropsDisplay<CreateAttractorActionBuilder> {
	public CreateAttractorBuilderDisplay(ModelView mv) {
		super(mv);
	}
	
	@Override
	protected Object[] getInterestingChanges() {
		return new Object[] {
			CreateAttractorActionBuilder.LOCATION_CHANGED, CreateAttractorActionBuilder.VALIDITY
		};
	}

	@Override
	protected IMerlinGeomSrc constructGeom(CreateAttractorActionBuilder builder) {
		if (builder.getLocationMode() != CreateAttractor.LocationMode.FIXED_LOCATION) {
			return null;
		}
		if (builder.getFixedLoc() == null || builder.getFixedRoom() == null || builder.getFixedRoomNormal() == null) {
			return null;
		}
		
		return new CreateAttractor(builder.getAttractors(), builder.getLocationMode(),
				builder.getFixedLoc().getPoint3dValue(Geometry.LENGTH_UNIT), builder.getFixedRoom(), builder.getFixedRoomNormal());
	}
}
