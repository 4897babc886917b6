// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** Settings for drawing text labels. */
public class TextRenderer {
	private int d_fontSize = 12;
	private boolean d_leader = true;
	private int d_mode;
	private int d_renderType;

	public TextRenderer() {
	}

	public void setFontSize(int size) { d_fontSize = size; }

	public int getFontSize() { return d_fontSize; }

	/** Whether a line leads from the label to its point. */
	public void setLeaderEnabled(boolean b) { d_leader = b; }

	public boolean isLeaderEnabled() { return d_leader; }

	public void setMode(int mode) { d_mode = mode; }

	public int getMode() { return d_mode; }

	public void setRenderType(int type) { d_renderType = type; }

	public int getRenderType() { return d_renderType; }
}
