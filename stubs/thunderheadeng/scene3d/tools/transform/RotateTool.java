// Stand-in for the maker's native renderer (transform tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.tools.transform;

import java.awt.event.MouseEvent;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.tools.AdvancedTool;

/**
 * Turns the selection about a vertical axis: the left press sets the base point, dragging sets
 * the angle (measured from the first drag direction); the release applies it.
 */
public class RotateTool extends AdvancedTool<ITransformMgr> {
	/** A rotation: about axis through base by angle (radians); parts may be null or NaN when not set. */
	public static class RotInfo {
		public final Point3d base;
		public final Vector3d axis;
		public final double angle;

		public RotInfo(Point3d base, Vector3d axis, double angle) {
			this.base = base;
			this.axis = axis;
			this.angle = angle;
		}
	}

	private final ModelScene d_scene;
	private final INativeDisplayProps d_props;

	public RotateTool(IToolController ctrl, ITransformMgr mgr, ModelScene scene, INativeDisplayProps props, IAppHook hook) {
		super(ctrl, NavtoolUtil.newPannableDrawTool(new Func()), mgr, hook);
		d_scene = scene;
		d_props = props;
	}

	/**
	 * The transforms of a turn about axis through base by angle: copy i is turned i + 1 times the
	 * angle. dof gives how the objects may move; the turn is not limited by it here.
	 */
	public static IntFunction<ITransform> generateTransforms(Supplier<IDOF> dof, Point3d base, Vector3d axis, double angle) {
		final Point3d b = new Point3d(base);
		final Vector3d a = new Vector3d(axis);
		return i -> TransformUtil.translate(b.x, b.y, b.z)
				.concatenate(TransformUtil.rotate(a.x, a.y, a.z, angle * (i + 1)))
				.concatenate(TransformUtil.translate(-b.x, -b.y, -b.z));
	}

	/** Sets the rotation (nothing is set while a part of ri is missing). */
	protected void setTransform(RotInfo ri) {
		if (ri.base == null || ri.axis == null || Double.isNaN(ri.angle)) return;
		getModel().modify(generateTransforms(getModel()::getDOF, ri.base, ri.axis, ri.angle));
	}

	static class Func extends AToolFunction<RotateTool> {
		private static final Vector3d AXIS = new Vector3d(0, 0, 1);
		private Point3d d_base;
		private Vector3d d_start;

		@Override
		public void mousePressed(RotateTool t, MouseEvent e) {
			SnapInfo si = t.getP1();
			d_base = e.getButton() == MouseEvent.BUTTON1 && si != null ? si.getFinalSnapLocation() : null;
			d_start = null;
			if (d_base != null) t.setTransform(new RotInfo(d_base, AXIS, Double.NaN));
		}

		@Override
		public void mouseDragged(RotateTool t, MouseEvent e) {
			SnapInfo si = t.getP1();
			if (d_base == null || si == null || si.getFinalSnapLocation() == null) return;
			Vector3d v = new Vector3d();
			v.sub(si.getFinalSnapLocation(), d_base);
			v.z = 0;
			if (v.lengthSquared() < 1e-18) return;
			if (d_start == null) {
				if (!t.dragAboveTolerance(0)) return;
				d_start = v;
				return;
			}
			double angle = Math.atan2(d_start.x * v.y - d_start.y * v.x, d_start.x * v.x + d_start.y * v.y);
			t.setTransform(new RotInfo(d_base, AXIS, angle));
		}

		@Override
		public void mouseReleased(RotateTool t, MouseEvent e) {
			if (d_base == null || e.getButton() != MouseEvent.BUTTON1) return;
			boolean turned = d_start != null;
			d_base = null;
			d_start = null;
			if (turned && t.getModel().isTransformValid()) t.getModel().commit(() -> {
			});
		}
	}
}
