/*
 * Represents a composite as a writer group with empty display geometry, so it adds hierarchy but
 * no shapes of its own.
 */
package merlin.actions;

import merlin.data.ICompElement;

import thunderheadeng.cad.out.TeciGeomWriter.Type;
import thunderheadeng.scene3d.geom.DisplayGeom;

class CompositeWrapper extends AGeomWrapper<ICompElement> {
	public CompositeWrapper(ICompElement comp) {
		super(comp);
	}

	@Override
	public Type getType() {
		return Type.GROUP;
	}

	@Override
	public DisplayGeom getDisplay() {
		return DisplayGeom.EMPTY;
	}
}
