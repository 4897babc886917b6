// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** Settings for drawing text labels. */
public class TextRenderer {
	private int d_fontSize = 12;
	private boolean d_leader = true;
	private int d_mode;
	private int d_renderType;
	private int[] d_padding = { 0, 0, 0, 0 };
	private Color d_fontColor = Color.WHITE;

	public TextRenderer() {
	}

	public void setFontSize(int size) { d_fontSize = size; }

	/** Whether a line leads from the label to its point. */
	public void setLeaderEnabled(boolean b) { d_leader = b; }

	public void setMode(int mode) { d_mode = mode; }

	public void setRenderType(int type) { d_renderType = type; }

	/** Space around the text, in pixels: top, right, bottom, left. */
	public void setPadding(int[] padding) { d_padding = padding.clone(); }

	public void setFontColor(Color c) { d_fontColor = c; }

}
