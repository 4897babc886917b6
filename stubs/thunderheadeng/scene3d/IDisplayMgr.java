// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d;

import java.util.Collection;

import thunderheadeng.scene3d.transformpreview.ITransformPreview;

/** Keeps the displays of objects of type T in scenes. */
public interface IDisplayMgr<T> {
	void addDisplays(Collection<? extends T> objs);

	void removeDisplays(Collection<? extends T> objs);

	void updateDisplays(Collection<? extends T> objs);

	void updateVisibility(Collection<? extends T> objs);

	void removeAll();

	void addToScene(Collection<? extends T> objs);

	void removeFromScene(Collection<? extends T> objs);

	/**
	 * A preview of objs being moved, shown through mgr (the preview displays); with copyMode the
	 * originals stay shown.
	 */
	ITransformPreview getTransformPreview(IDisplayMgr<? super T> mgr, Collection<? extends T> objs, boolean copyMode);
}
