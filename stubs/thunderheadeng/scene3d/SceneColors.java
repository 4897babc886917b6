// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d;

import java.awt.Color;

import thunderheadeng.util.IPropertySet;

/** Color settings of the tools drawn in a scene. */
public class SceneColors {
	private SceneColors() {
	}

	public static final IPropertySet.Prop<Color> TOOL_COLOR = new IPropertySet.Prop<>("scene.tool", new Color(0x38b5fc));
	public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR = new IPropertySet.Prop<>("scene.toolGuides", new Color(0x268bd2));
	public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR = new IPropertySet.Prop<>("scene.snapPoint", new Color(0xd33682));
}
