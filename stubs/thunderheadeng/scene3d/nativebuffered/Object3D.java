// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativeObject;

/** An object drawn by the renderer with its own drawing code. */
public abstract class Object3D extends ANativeObject {
	private static final long serialVersionUID = 1L;

	protected Object3D() {
	}
}
