/*
 * Rotate tool that keeps an angle, an axis and a base point. Every setter calls updateXform, which
 * rebuilds the transform generator through RotateTool and passes it to modify. Changing the
 * selection moves the base to the selection's bounding-box center, except in copy mode.
 */
package merlin.manip;

import java.util.Collection;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.TransformAction;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.tools.transform.RotateTool;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class RotateManip extends ATransformManip {

	private final MerlinData d_data;
	private Vector3d d_axis = null;
	private UnitPoint3D d_base = null;
	private UnitDouble d_angle = null;



	public RotateManip(MerlinData data, ModelView mv, GlobalDisplayMgr displays,
			GlobalDisplayMgr xformPreview) {
		super(mv, displays, xformPreview);
		d_data = data;
		// Defaults give 0 degrees about +z through the origin, which is an identity rotation until
		// an angle is set.
		d_angle = new UnitDouble(0, NonSI.DEGREE_ANGLE);
		d_base = new UnitPoint3D(0,0,0,SI.METER);
		d_axis = new Vector3d(0,0,1);
		updateXform();
	}

	@Override
	public void setSelection(Collection<? extends IMerlinObj> sel) {
		pause();
		super.setSelection(sel);
		if (!getCopyMode()) {
			setBaseToCenter();
		}
		resume();
	}

	/**sets axis of rotation tool
	 * @param rotAxis
	 */
	public void setRotateAxis(Vector3d rotAxis) {
		if (!lock())
			return;
		// The axis is copied, so later edits to the caller's vector don't change the tool.
		d_axis = new Vector3d(rotAxis);
		updateXform();
		release();
	}

	public Vector3d getAxis() {
		return d_axis;
	}

	/** sets the base point to the center of the bounds of
	 * the selected geometry
	 */
	public void setBaseToCenter() {
		// The bounds of all selected geometry are merged. For example, x ranges [0,2] and [4,6]
		// give a center x of 3.
		AABox box = new AABox();
		for (IMerlinGeomSrc src : TransformAction.getGeom(d_data, getSelection())) {
			box.add(src.getBounds());
		}
		setBase(new UnitPoint3D(box.getCenter(), Geometry.LENGTH_UNIT));
	}

	/**sets center of rotation
	 * @param base
	 */
	public void setBase(UnitPoint3D base) {
		if (!lock())
			return;
		d_base = base;
		updateXform();
		release();
	}

	/** base point of rotation vector;
	 * default is origin
	 */
	public UnitPoint3D getBase() {
		return d_base;
	}

	/**sets angle of rotation tool
	 * @param angle
	 **/
	public void setAngle(UnitDouble angle) {
		if (!lock())
			return;
		d_angle = angle;
		updateXform();
		release();
	}

	public UnitDouble getAngle() {
		return d_angle;
	}


	@Override
	protected void reset() {
		// Only the angle resets, so axis and base carry over to the next rotation, while the zero
		// angle makes the transform identity again.
		d_angle = new UnitDouble(0, NonSI.DEGREE_ANGLE);
	}

	@Override
	protected String getActionName() {
		return Intl.intl("Rotate");
	}

	private void updateXform() {
		// The DOF is passed as a supplier so it is read when the transforms are generated. The
		// base is converted to LENGTH_UNIT and the angle to ANGLE_UNIT.
		modify(RotateTool.generateTransforms(
				()->getDOF(),
				d_base.getPoint3dValue(Geometry.LENGTH_UNIT),
				d_axis,
				d_angle.getValue(Geometry.ANGLE_UNIT)));
	}
}
