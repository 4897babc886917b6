// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.IPropertySet;

/** Options for drawing a scene. */
public interface ISceneRenderOptions extends IPropertySet {
	/** How scenes are lit. */
	enum LightModel {
		/** No lighting: colors as given. */
		DISABLED,
		/** A light at the camera. */
		LOCAL_CAMERA
	}

	Prop<Boolean> DRAW_WIREFRAME = new Prop<>("SceneRenderOptions.DRAW_WIREFRAME", false);
	Prop<Boolean> DRAW_OUTLINES = new Prop<>("SceneRenderOptions.DRAW_OUTLINES", false);
	Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE = new Prop<>("SceneRenderOptions.DRAW_SELECTED_FACES_OUTLINE", true);
	Prop<Boolean> SHOW_MATERIALS = new Prop<>("SceneRenderOptions.SHOW_MATERIALS", true);
	Prop<Boolean> AUTO_CLIP = new Prop<>("SceneRenderOptions.AUTO_CLIP", true);
	Prop<Boolean> DEPTH_TEST = new Prop<>("SceneRenderOptions.DEPTH_TEST", true);
	/** Polygon offset of solid faces: factor and units. */
	Prop<float[]> SOLID_POLYGON_OFFSET = new Prop<>("SceneRenderOptions.SOLID_POLYGON_OFFSET", new float[] { 0f, 0f });
	Prop<LightModel> LIGHTMODEL = new Prop<>("SceneRenderOptions.LIGHTMODEL", LightModel.LOCAL_CAMERA);

	/** A plain copy of the current values, as handed to the renderer. */
	SceneRenderOptions getNativeProps();
}
