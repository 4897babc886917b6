// Stand-in for the maker's native renderer (transform previews): keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;

/**
 * Shows the objects through the preview manager (whose scenes carry the transform) and hides
 * them in the original manager unless in copy mode.
 */
public class BasicTransformPreview<T> implements ITransformPreview {
	private final IDisplayMgr<T> d_orig;
	private final IDisplayMgr<? super T> d_preview;
	private final Collection<T> d_objs;
	private boolean d_copyMode;
	private boolean d_ended;

	public BasicTransformPreview(IDisplayMgr<T> orig, IDisplayMgr<? super T> preview, Collection<? extends T> objs,
			boolean copyMode) {
		d_orig = orig;
		d_preview = preview;
		d_objs = new ArrayList<>(objs);
		d_copyMode = copyMode;
		d_preview.addDisplays(d_objs);
		d_preview.addToScene(d_objs);
		if (!d_copyMode) d_orig.removeFromScene(d_objs);
	}

	@Override
	public void setCopyMode(boolean copyMode) {
		if (d_ended || copyMode == d_copyMode) return;
		d_copyMode = copyMode;
		if (copyMode) d_orig.addToScene(d_objs);
		else d_orig.removeFromScene(d_objs);
	}

	/** The preview manager's scenes carry the transform, so the displays need no change. */
	@Override
	public void setTransform(Matrix4d xform) {
		// the transform is applied through the preview manager's scenes
	}

	/** The caller removes the preview manager's displays before it ends the preview. */
	@Override
	public void end() {
		if (d_ended) return;
		d_ended = true;
		if (!d_copyMode) d_orig.addToScene(d_objs);
	}
}
