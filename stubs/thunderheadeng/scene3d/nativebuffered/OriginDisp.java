// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** The marker of the origin in plan views. */
public class OriginDisp implements IRenderable {
	private Color d_color = Color.GRAY;

	public OriginDisp() {
	}

	public void setColor(Color c) { d_color = c; }

}
