/*
 * Mirror tool that turns a plane into a mirror transform and hands it to the base class through
 * modify. A null plane, or one with a near-zero normal, yields identity, so isTransforming reports
 * false. reset clears the plane when a transform is committed or cancelled.
 */
package merlin.manip;

import merlin.Intl;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.theUtil;

public class MirrorManip extends ATransformManip {
	private Plane3d d_mirrorPlane = null;


	public MirrorManip(ModelView mv, GlobalDisplayMgr displays,
			GlobalDisplayMgr xformPreview) {
		super(mv, displays, xformPreview);
	}

	/**sets mirror plane of transform tool
	 * a null value indicates a transform with an identity matrix should be used
	 * @param mirrorPlane
	 */
	public void setPlane(Plane3d mirrorPlane) {
		if (!lock())
			return;
		d_mirrorPlane = mirrorPlane;
		// A plane is rejected only when x, y and z are all within 1e-12 of zero, e.g. (0,0,0). The
		// plane is normalized once, and every iteration index gets the same mirror, so each copy
		// is mirrored identically.
		if (d_mirrorPlane != null && isValid(d_mirrorPlane)) {
			final Plane3d normalized = d_mirrorPlane.normalize();
			modify(i -> {
				return TransformUtil.mirror(normalized);
			});
		} else {
			modify(i -> {
				return TransformUtil.IDENTITY;
			});
		}
		release();
	}

	private static boolean isValid(Plane3d i_p) {
		return !theUtil.eq0(i_p.x, 1e-12) ||
				!theUtil.eq0(i_p.y, 1e-12) ||
				!theUtil.eq0(i_p.z, 1e-12);
	}

	public Plane3d getPlane() {
		return d_mirrorPlane;
	}

	@Override
	protected void reset() {
		d_mirrorPlane = null;
	}

	@Override
	protected String getActionName() {
		return Intl.intl("Mirror");
	}
}
