// Stand-in for the maker's native renderer (transform previews): keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

/** Shows objects moved by a transform while a manipulation is in progress. */
public interface ITransformPreview {
	/** With copy mode the originals stay shown in place beside the moved copies. */
	void setCopyMode(boolean copyMode);

	/** The transform the previewed objects are shown with. */
	void setTransform(Matrix4d xform);

	/** Ends the preview and shows the objects as they were. */
	void end();
}
