// Stand-in for the maker's native renderer (transform previews): keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

/** A preview of nothing. */
public class EmptyTransformPreview implements ITransformPreview {
	public static final EmptyTransformPreview INSTANCE = new EmptyTransformPreview();

	private EmptyTransformPreview() {
	}

	@Override public void setCopyMode(boolean copyMode) { /* nothing previewed */ }

	@Override public void setTransform(Matrix4d xform) { /* nothing previewed */ }

	@Override public void end() { /* nothing previewed */ }
}
