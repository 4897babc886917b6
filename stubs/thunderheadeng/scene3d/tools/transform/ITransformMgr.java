// Stand-in for the maker's native renderer (transform tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.tools.transform;

import java.util.Collection;
import java.util.function.IntFunction;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;

/** What a transform tool moves: the selection, and the transform being set up. */
public interface ITransformMgr {
	void activate();

	void deactivate();

	Collection<?> getSelection();

	/** Sets the transform: getXform gives the transform of copy i (0 for the moved objects). */
	void modify(IntFunction<ITransform> getXform);

	/** Applies the transform; callAfterUndoEntry runs after the undo entry is made. */
	void commit(Runnable callAfterUndoEntry);

	boolean isTransforming();

	boolean isTransforming(Object obj);

	boolean isTransformValid();

	/** The object that stands for obj (the object of a handle). */
	Object getProxySource(Object obj);

	/** How the selection may move. */
	IDOF getDOF();
}
