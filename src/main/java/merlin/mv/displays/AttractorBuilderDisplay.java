/*
 * Previews an attractor while an AttractorBuilder is edited. It lists influence radius, location
 * and room normal as the changes it reacts to, and builds a visible Attractor from the builder, or
 * returns null when the builder is not valid.
 */
package merlin.mv.displays;

import merlin.builders.AttractorBuilder;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class AttractorBuilderDisplay extends APropsDisplay<AttractorBuilder> {
	public AttractorBuilderDisplay(ModelView mv) {
		super(mv);
	}
	
	
	@Override
	protected Object[] getInterestingChanges() {
		return new Object[] {
			Attractor.INFLUENCE_RADIUS, Attractor.LOCATION, Attractor.ROOM_NORMAL
		};
	}

	@Override
	protected IMerlinGeomSrc constructGeom(AttractorBuilder builder) {
		if (!builder.isValid()) {
			return null;
		}
		
		final Attractor a = builder.createAttractor();
		a.setVisible(true);
		return a;
	}
}
