/*
 * Displays manipulation handle groups in one fixed scene, reusing the geometry display type from
 * GeomDispMgr. Display properties come from the application's model view. Transforming handles
 * produces no preview.
 */
package merlin.mv.displays;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;

public class HandleDispMgr extends AMerlinDispMgr<HandleGroup, GeomDispMgr.Display> {

	public HandleDispMgr(MerlinData data, ModelScene scene) {
		// DefSceneFinder wraps the single scene passed in, so every handle display goes into that
		// scene.
		super(data, HandleGroup.class, new DefSceneFinder(scene));
	}
	
	@Override
	protected GeomDispMgr.Display createDisplay(HandleGroup handle, boolean visible, boolean selected) {
		// No model view is passed to this manager, so the properties are looked up through the
		// application each time a display is made.
		MerlinDispProps props = MerlinApp.getApp().getModelView().getDisplayProps();
		GeomDispMgr.Display disp = new GeomDispMgr.Display(props, handle);
		disp.setVisible(visible);
		disp.setSelected(selected);
		return disp;
	}
	
	//no transform preview for handle objs
	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super HandleGroup> mgr, Collection<? extends HandleGroup> objsToTransform, boolean rotate) {
		return EmptyTransformPreview.INSTANCE;
	}

}
