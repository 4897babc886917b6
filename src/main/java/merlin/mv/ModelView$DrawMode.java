package merlin.mv;

import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;

//Just a class to store all the properties.
class ModelView$DrawMode {
    public Tool currentTool;
    /**
     * Each instance starts with its own default render options.
     */
    public SceneRenderOptions props = new SceneRenderOptions();
}
