/*
 * Display manager contract for this program: event-driven updates, the object type and filter that
 * decide which objects a manager handles, the scenes it uses, and a default transform preview.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.BasicTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;

public interface IMerlinDispMgr<T> extends IDisplayMgr<T>{

	void update(Events events);
	void updateAll();
	
	Class<T> getType();
	Predicate<T> getFilter();
	
	default boolean isManaged(Object obj) {
		// An object is managed only if it has the manager's type and passes its filter;
		// FloorDispMgr, for example, accepts every Floor.
		return getType().isInstance(obj) && getFilter().test(getType().cast(obj));
	}
	
	void getScenes(Consumer<ModelScene> addTo);
	void getScenes(T obj, Consumer<ModelScene> addTo);

	default ITransformPreview getTransformPreview(IDisplayMgr<? super T> mgr, Collection<? extends T> objsToTransform, boolean rotate) {
		// Managers that do not override this get a BasicTransformPreview between themselves and
		// the target manager.
		return new BasicTransformPreview(this, mgr, objsToTransform, rotate);
	}
}
