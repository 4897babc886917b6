// Stand-in for the maker's native renderer (transform previews): keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;

/** Several previews run together. */
public class CompositeTransformPreview implements ITransformPreview {
	private final List<ITransformPreview> d_previews;

	public CompositeTransformPreview(List<? extends ITransformPreview> previews) {
		d_previews = new ArrayList<>(previews);
	}

	@Override public void setCopyMode(boolean copyMode) { for (ITransformPreview p : d_previews) p.setCopyMode(copyMode); }

	@Override public void setTransform(Matrix4d xform) { for (ITransformPreview p : d_previews) p.setTransform(xform); }

	@Override public void end() { for (ITransformPreview p : d_previews) p.end(); }
}
