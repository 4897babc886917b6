// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** The small axes indicator that turns with a camera. */
public class AxesScene {
	private Camera d_baseCamera;
	private Color d_background = new Color(0, 0, 0, 0);
	private Color d_axis = Color.WHITE;
	private Color d_box = Color.GRAY;
	private Color d_text = Color.WHITE;

	public AxesScene() {
	}

	/** The camera whose orientation the axes show. */
	public void setBaseCamera(Camera cam) { d_baseCamera = cam; }

	public void setBackgroundColor(Color c) { d_background = c; }

	public void setAxisColor(Color c) { d_axis = c; }

	public void setBoxColor(Color c) { d_box = c; }

	public void setTextColor(Color c) { d_text = c; }
}
