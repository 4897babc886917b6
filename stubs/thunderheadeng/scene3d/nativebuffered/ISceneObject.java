// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.ANativelyMirrored;

/** An object shown in a scene, which can be hidden and selected. */
public abstract class ISceneObject extends ANativelyMirrored implements IDisplayable {
	private static final long serialVersionUID = 1L;

	protected ISceneObject() {
	}

	public abstract void setVisible(boolean visible);

	public abstract boolean isVisible();

	public abstract void setSelected(boolean selected);

	public abstract boolean isSelected();
}
