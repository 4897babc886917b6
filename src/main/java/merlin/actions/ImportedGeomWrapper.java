/*
 * Presents an imported geometry object to the writer with its own display geometry. Its type is
 * GENERIC when the results-visibility property is always TRUE and REF_GEOM otherwise.
 */
package merlin.actions;

import merlin.data.ImportedGeom;

import thunderheadeng.cad.out.TeciGeomWriter.Type;
import thunderheadeng.scene3d.geom.DisplayGeom;

class ImportedGeomWrapper extends AGeomWrapper<ImportedGeom> {
	public ImportedGeomWrapper(ImportedGeom geom) {
		super(geom);
	}
	@Override
	public DisplayGeom getDisplay() {
		return obj.getDisplayGeom();
	}
	@Override
	public Type getType() { 
		return obj.get(ImportedGeom.PROP_RESULTS_VISIBILITY).isAlways(Boolean.TRUE)?Type.GENERIC:Type.REF_GEOM;
	}
}
