/*
 * Presents an egress blockage drawn as CAD geometry to the writer as referenced geometry whose
 * display is the blockage's CAD_GEOM property.
 */
package merlin.actions;

import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockage.DisplayType;

import thunderheadeng.cad.out.TeciGeomWriter.Type;
import thunderheadeng.scene3d.geom.DisplayGeom;

class BlockageWrapper extends AGeomWrapper<EgressBlockage> {
	public BlockageWrapper(EgressBlockage blockage) {
		super(blockage);
		// Only blockages displayed as CAD_GEOM may be wrapped; writeVis filters for them before
		// construction.
		assert(blockage.getDisplayType() == DisplayType.CAD_GEOM);
	}

	@Override
	public Type getType() {
		return Type.REF_GEOM;
	}

	@Override
	public DisplayGeom getDisplay() {
		return obj.getProp(EgressBlockage.CAD_GEOM).get();
	}
}
