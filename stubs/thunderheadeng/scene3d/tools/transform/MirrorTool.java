// Stand-in for the maker's native renderer (transform tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.tools.transform;

import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.tools.AdvancedTool;

/**
 * Mirrors the selection in the vertical plane through the line dragged with the left button; the
 * release applies it.
 */
public class MirrorTool extends AdvancedTool<ITransformMgr> {
	private final ModelScene d_scene;
	private final INativeDisplayProps d_props;

	public MirrorTool(IToolController ctrl, ITransformMgr mgr, ModelScene scene, INativeDisplayProps props, IAppHook hook) {
		super(ctrl, NavtoolUtil.newPannableDrawTool(new Func()), mgr, hook);
		d_scene = scene;
		d_props = props;
	}

	/** Sets the mirror plane. */
	protected void setTransform(Plane3d mirror) {
		final Plane3d p = mirror;
		getModel().modify(i -> TransformUtil.mirror(p));
	}

	static class Func extends AToolFunction<MirrorTool> {
		private Point3d d_from;

		@Override
		public void mousePressed(MirrorTool t, MouseEvent e) {
			SnapInfo si = t.getP1();
			d_from = e.getButton() == MouseEvent.BUTTON1 && si != null ? si.getFinalSnapLocation() : null;
		}

		@Override
		public void mouseDragged(MirrorTool t, MouseEvent e) {
			SnapInfo si = t.getP1();
			if (d_from == null || si == null || si.getFinalSnapLocation() == null || !t.dragAboveTolerance(0)) return;
			Vector3d line = new Vector3d();
			line.sub(si.getFinalSnapLocation(), d_from);
			Vector3d n = new Vector3d();
			n.cross(line, new Vector3d(0, 0, 1));
			if (n.lengthSquared() < 1e-18) return;
			n.normalize();
			t.setTransform(new Plane3d(n, d_from));
		}

		@Override
		public void mouseReleased(MirrorTool t, MouseEvent e) {
			if (d_from == null || e.getButton() != MouseEvent.BUTTON1) return;
			d_from = null;
			if (t.dragAboveTolerance(0) && t.getModel().isTransformValid()) t.getModel().commit(() -> {
			});
		}
	}
}
