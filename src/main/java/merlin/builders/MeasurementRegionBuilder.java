package merlin.builders;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;

public class MeasurementRegionBuilder implements PlanarGeomBuilder.IGeomBuilder {
	// Z Tolerance for creating a new measurement region. This changes the
	// expected Z bounds on the MeasurementRegionObj to +- this value from the 
	// user specified Z alt.
	private final double Z_TOLERANCE = 0.2;
	
	@Override
	public void build(MerlinData mdl, PlanarGeomBuilder pg, IGeom g) {
		AABox box = g.getBoundingBox(new AABox());
		// Geometry without a valid bounding box adds nothing.
		if(!box.isValid()) return;
		
		// Only Z is widened, by Z_TOLERANCE each way: a face at z = 3.0 gives a region spanning
		// 2.8 to 3.2.
		box.set(box.getMinX(), box.getMinY(), 
				box.getMinZ() - Z_TOLERANCE,
				box.getMaxX(), box.getMaxY(), 
				box.getMaxZ() + Z_TOLERANCE);
		INameGenerator generator = mdl.densityNameGen;
		String name = generator.getCurrentName();
		final MeasurementRegionObj m = new MeasurementRegionObj(box, name);		
		
		try (MerlinData.WriteLock __ = mdl.lockWrite()) {
			Undo.begin(Intl.intl("New Measurement Region"));
			try {
				AddObject.add(mdl, mdl.regions, mdl.regions.getMembers().size(), m);
			} finally {
				Undo.end(mdl);
				// In finally, so the next region gets a new name even if adding this one throws.
				generator.nextName();
			}
		}
	}
}
