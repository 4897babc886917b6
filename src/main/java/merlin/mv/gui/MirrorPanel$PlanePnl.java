/*
 * Edits the plane of a MirrorManip through the inherited plane widget: updateFromProps copies the
 * manipulator's plane into the widget, and updateToProps writes the widget's value back onto the
 * manipulator.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.manip.MirrorManip;

class PlanePnl extends PlanePanel<MirrorManip> {
	private static final long serialVersionUID = 6567593447487510928L;

	public PlanePnl() {
		super(Intl.intl("Mirror Plane"), MirrorManip.TRANSFORM_CHANGED,
				MirrorManip.CANCELLED, MirrorManip.OBJS_TRANSFORMED);
	}

	/**
	 * @see merlin.gui.APropEditPanel#updateFromProps()
	 */
	@Override
	protected void updateFromProps(final MirrorManip argMirror) {
		setValue(argMirror.getPlane());
	}

	/**
	 * @see merlin.gui.APropEditPanel#updateToProps()
	 */
	@Override
	protected void updateToProps(final MirrorManip argMirror) {
		argMirror.setPlane(getValue());
	}
}
