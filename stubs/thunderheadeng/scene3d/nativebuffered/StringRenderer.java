// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.io.nativexfer.INativeStream;

/** A text label at a point of a scene, drawn with a text renderer's settings. */
public class StringRenderer extends ISceneObject {
	private static final long serialVersionUID = 1L;

	private TextRenderer d_renderer;
	private String d_string = "";
	private Point3d d_location;
	private Vector3d d_offset;
	private boolean d_visible = true;
	private boolean d_selected;

	public StringRenderer() {
	}

	@Override
	public Class<?> resolveNativeClass() {
		return StringRenderer.class;
	}

	public void setRenderer(TextRenderer renderer) { d_renderer = renderer; }

	public void setString(String s) { d_string = s; }

	/** Places the label at loc, moved by offset (may be null). */
	public void setLocation(Point3d loc, Vector3d offset) {
		d_location = loc == null ? null : new Point3d(loc);
		d_offset = offset == null ? null : new Vector3d(offset);
	}

	public Point3d getLocation() { return d_location == null ? null : new Point3d(d_location); }

	@Override public void setVisible(boolean visible) { d_visible = visible; }

	@Override public boolean isVisible() { return d_visible; }

	@Override public void setSelected(boolean selected) { d_selected = selected; }

	@Override public boolean isSelected() { return d_selected; }

	@Override
	public void writeNativeData(INativeStream o) {
		o.writeInt(getKey());
		o.writeBooleans(d_visible, d_selected);
		o.writeString(d_string);
	}
}
