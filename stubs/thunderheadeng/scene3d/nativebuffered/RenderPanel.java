// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** The root region of a render surface: options and the layout of what is drawn on it. */
public class RenderPanel {
	/** Option bit: colors are gamma corrected. */
	public static final int OPT_GAMMA_CORRECT = 1;

	private int d_options;
	private OverlayLayout d_layout = new OverlayLayout();

	public RenderPanel() {
	}

	public int getOptions() { return d_options; }

	public void setOptions(int options) { d_options = options; }

	public OverlayLayout getLayoutManager() { return d_layout; }

	public void setLayoutManager(OverlayLayout layout) { d_layout = layout; }
}
