// Stand-in for the maker's native renderer (transform tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.tools.transform;

import java.awt.event.MouseEvent;
import java.util.function.IntFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.tools.AdvancedTool;

/** Moves the selection by the vector dragged with the left button; the release applies it. */
public class TranslateTool extends AdvancedTool<ITransformMgr> {
	private final ModelScene d_scene;
	private final INativeDisplayProps d_props;

	public TranslateTool(IToolController ctrl, ITransformMgr mgr, ModelScene scene, INativeDisplayProps props, IAppHook hook) {
		super(ctrl, NavtoolUtil.newPannableDrawTool(new Func()), mgr, hook);
		d_scene = scene;
		d_props = props;
	}

	/** The transforms of a move by t: copy i is moved i + 1 times t. */
	public static IntFunction<ITransform> generateTransforms(Vector3d t) {
		final Vector3d v = new Vector3d(t);
		return i -> TransformUtil.translate(v.x * (i + 1), v.y * (i + 1), v.z * (i + 1));
	}

	/** Sets the move by t. */
	protected void setTransform(Vector3d t) {
		getModel().modify(generateTransforms(t));
	}

	static class Func extends AToolFunction<TranslateTool> {
		private Point3d d_from;

		@Override
		public void mousePressed(TranslateTool t, MouseEvent e) {
			SnapInfo si = t.getP1();
			d_from = e.getButton() == MouseEvent.BUTTON1 && si != null ? si.getFinalSnapLocation() : null;
		}

		@Override
		public void mouseDragged(TranslateTool t, MouseEvent e) {
			SnapInfo si = t.getP1();
			if (d_from == null || si == null || si.getFinalSnapLocation() == null) return;
			Vector3d v = new Vector3d();
			v.sub(si.getFinalSnapLocation(), d_from);
			t.setTransform(v);
		}

		@Override
		public void mouseReleased(TranslateTool t, MouseEvent e) {
			if (d_from == null || e.getButton() != MouseEvent.BUTTON1) return;
			d_from = null;
			if (t.dragAboveTolerance(0) && t.getModel().isTransformValid()) t.getModel().commit(() -> {
			});
		}
	}
}
