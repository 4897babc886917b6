// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/** Shows the display geometry of a source with given display options. */
public class GeomDisplay extends ISceneObject {
	private static final long serialVersionUID = 1L;

	private final INativeDisplayProps d_props;
	private final IDisplayableGeomSrc d_src;
	private IPrimTransformAnim d_anim;
	private transient DisplayGeom d_geom;
	private boolean d_visible = true;
	private boolean d_selected;

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc src) {
		this(props, src, null);
	}

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc src, IPrimTransformAnim anim) {
		d_props = props;
		d_src = src;
		d_anim = anim;
		update();
	}

	@Override
	public Class<?> resolveNativeClass() {
		return GeomDisplay.class;
	}

	public IDisplayableGeomSrc getSource() { return d_src; }

	public INativeDisplayProps getDisplayProps() { return d_props; }

	/** The display geometry last read from the source. */
	public synchronized DisplayGeom getDisplayGeom() { return d_geom; }

	/** Reads the display geometry of the source again. */
	public synchronized void update() {
		d_geom = d_src == null ? DisplayGeom.EMPTY : d_src.getDisplayGeom(d_props);
		if (d_geom == null) d_geom = DisplayGeom.EMPTY;
	}

	public synchronized void setTransformAnim(IPrimTransformAnim anim) { d_anim = anim; }

	public synchronized IPrimTransformAnim getTransformAnim() { return d_anim; }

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
