// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** Shows the display geometry of a source with given display options. */
public class GeomDisplay extends ISceneObject {
	private static final long serialVersionUID = 1L;

	private final INativeDisplayProps d_props;
	private IDisplayableGeomSrc d_src;
	private IPrimTransformAnim d_anim;
	/** Counts the changes of the source; the geometry is read from the source when drawn. */
	private int d_changes;
	private boolean d_visible = true;
	private boolean d_selected;

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc src) {
		this(props, src, null);
	}

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc src, IPrimTransformAnim anim) {
		d_props = props;
		d_src = src;
		d_anim = anim;
	}

	@Override
	public Class<?> resolveNativeClass() {
		return GeomDisplay.class;
	}

	public synchronized IDisplayableGeomSrc getSource() { return d_src; }

	/** Shows src instead. */
	public synchronized void setSource(IDisplayableGeomSrc src) {
		d_src = src;
		d_changes++;
	}

	/** Tells the display that its source changed. */
	public synchronized void update() {
		d_changes++;
	}

	public synchronized void setTransformAnim(IPrimTransformAnim anim) { d_anim = anim; }

	@Override public synchronized void setVisible(boolean visible) { d_visible = visible; }

	@Override public synchronized boolean isVisible() { return d_visible; }

	@Override public synchronized void setSelected(boolean selected) { d_selected = selected; }

	@Override public synchronized boolean isSelected() { return d_selected; }

	@Override
	public void writeNativeData(INativeStream o) {
		o.writeInt(getKey());
		o.writeBooleans(d_visible, d_selected);
	}
}
