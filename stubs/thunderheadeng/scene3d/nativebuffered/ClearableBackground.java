// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** A layer that clears the color and/or depth of the surface before the next layers. */
public class ClearableBackground {
	public final boolean clearColor;
	public final boolean clearDepth;

	public ClearableBackground(boolean clearColor, boolean clearDepth) {
		this.clearColor = clearColor;
		this.clearDepth = clearDepth;
	}
}
