// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A layer that draws scenes (with the camera given, or each scene's own) and other drawers such
 * as tools.
 */
public class SceneRenderer {
	private final Camera d_camera;
	private final List<ModelScene> d_scenes;
	private final List<Object> d_extra = new ArrayList<>();

	public SceneRenderer() {
		this(null, Collections.emptyList());
	}

	public SceneRenderer(List<ModelScene> scenes) {
		this(null, scenes);
	}

	public SceneRenderer(Camera camera, List<ModelScene> scenes) {
		d_camera = camera;
		d_scenes = new ArrayList<>(scenes);
	}

	/** Adds a drawer (a tool, for example). */
	public synchronized void add(Object drawer) { d_extra.add(drawer); }

	/** Removes all drawers added. */
	public synchronized void clear() { d_extra.clear(); }
}
