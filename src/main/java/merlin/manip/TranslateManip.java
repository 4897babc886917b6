/*
 * Translate tool that converts a move vector to Geometry.LENGTH_UNIT and passes TranslateTool's
 * generated transforms to modify. The vector is null before the first setMoveVec and again after
 * reset.
 */
package merlin.manip;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;

import thunderheadeng.scene3d.tools.transform.TranslateTool;
import thunderheadeng.units.UnitPoint3D;

public class TranslateManip extends ATransformManip {

	/**move vector */
	private UnitPoint3D d_moveVec = null;

	public TranslateManip(ModelView mv, GlobalDisplayMgr displays,
			GlobalDisplayMgr xformPreview) {
		super(mv, displays, xformPreview);
	}

	/**move vector - must be non null
	 * applies to all objects being transformed
	 */
	public void setMoveVec(UnitPoint3D vec) {
		if (!lock())
			return;
		d_moveVec = vec;
		// A null vec fails here on getVector3dValue, before the transform changes.
		modify(TranslateTool.generateTransforms(d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT)));
		firePropChanged(TRANSFORM_CHANGED);
		release();
	}

	public UnitPoint3D getMoveVec() {
		return d_moveVec;
	}

	@Override
	protected void reset() {
		d_moveVec = null;
	}

	@Override
	protected String getActionName() {
		return Intl.intl("Move");
	}



}
