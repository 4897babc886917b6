// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** An off-screen surface for writing renderings of a component's scenes to files. */
public class RenderFile {
	private final RenderComponent d_source;
	private final RenderPanel d_root = new RenderPanel();

	public RenderFile(RenderComponent source) {
		d_source = source;
		d_root.setOptions(source.getRootPanel().getOptions());
	}

	/** The component whose resources are shared. */
	public RenderComponent getSource() { return d_source; }

	public RenderPanel getRootPanel() { return d_root; }
}
