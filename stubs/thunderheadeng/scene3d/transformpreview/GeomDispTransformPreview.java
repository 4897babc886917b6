// Stand-in for the maker's native renderer (transform previews): keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.util.Pair;

/**
 * Previews objects by giving their displays in the preview manager a transform animation, while
 * their displays in the original manager are hidden (unless in copy mode).
 */
public class GeomDispTransformPreview<T, D> implements ITransformPreview {
	/** The animation that leaves a display where it is. */
	public static final PrimTransformAnim IDENTITY_ANIM = new PrimTransformAnim(identity());

	/** How the preview reaches the displays of a manager. */
	public interface IAppHook<T, D> {
		D getDisplay(IDisplayMgr<T> mgr, T obj);

		void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends D> disps, Function<D, PrimTransformAnim> anim);

		void hide(IDisplayMgr<T> mgr, Collection<? extends D> disps);

		void copyVis(IDisplayMgr<T> src, IDisplayMgr<T> dst, Collection<Pair<D, D>> srcToDst);

		void transformUpdated(IDisplayMgr<T> mgr);
	}

	private final IDisplayMgr<T> d_orig;
	private final IDisplayMgr<T> d_preview;
	private final IAppHook<T, D> d_hook;
	private final List<T> d_objs;
	private final List<D> d_origDisps = new ArrayList<>();
	private final List<D> d_previewDisps = new ArrayList<>();
	private final List<Pair<D, D>> d_pairs = new ArrayList<>();
	private boolean d_copyMode;
	private boolean d_ended;

	private static Matrix4d identity() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	@SuppressWarnings("unchecked")
	public GeomDispTransformPreview(IDisplayMgr<T> orig, IDisplayMgr<? super T> preview, Collection<? extends T> objs,
			boolean copyMode, IAppHook<T, D> hook) {
		d_orig = orig;
		d_preview = (IDisplayMgr<T>) preview;
		d_hook = hook;
		d_objs = new ArrayList<>(objs);
		d_copyMode = copyMode;
		d_preview.addDisplays(d_objs);
		d_preview.addToScene(d_objs);
		for (T o : d_objs) {
			D src = hook.getDisplay(d_orig, o);
			D dst = hook.getDisplay(d_preview, o);
			if (src == null || dst == null) continue;
			d_origDisps.add(src);
			d_previewDisps.add(dst);
			d_pairs.add(new Pair<>(src, dst));
		}
		hook.copyVis(d_orig, d_preview, d_pairs);
		if (!copyMode) hook.hide(d_orig, d_origDisps);
	}

	@Override
	public void setCopyMode(boolean copyMode) {
		if (d_ended || copyMode == d_copyMode) return;
		d_copyMode = copyMode;
		if (copyMode) {
			List<Pair<D, D>> back = new ArrayList<>();
			for (Pair<D, D> p : d_pairs) back.add(new Pair<>(p.v2, p.v1));
			d_hook.copyVis(d_preview, d_orig, back);
		} else {
			d_hook.hide(d_orig, d_origDisps);
		}
		d_hook.transformUpdated(d_orig);
	}

	@Override
	public void setTransform(Matrix4d xform) {
		if (d_ended) return;
		final PrimTransformAnim anim = new PrimTransformAnim(xform);
		d_hook.setDispAnim(d_preview, d_previewDisps, d -> anim);
		d_hook.transformUpdated(d_preview);
	}

	/** The caller removes the preview manager's displays before it ends the preview. */
	@Override
	public void end() {
		if (d_ended) return;
		d_ended = true;
		if (!d_copyMode) {
			List<Pair<D, D>> back = new ArrayList<>();
			for (Pair<D, D> p : d_pairs) back.add(new Pair<>(p.v2, p.v1));
			d_hook.copyVis(d_preview, d_orig, back);
		}
		d_hook.setDispAnim(d_preview, d_previewDisps, d -> IDENTITY_ANIM);
		d_hook.hide(d_preview, d_previewDisps);
		d_hook.transformUpdated(d_orig);
	}
}
