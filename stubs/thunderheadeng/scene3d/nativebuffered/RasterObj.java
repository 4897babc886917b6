// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

import thunderheadeng.io.nativexfer.INativeStream;

/** An image placed in a scene by a transform, with an opacity. */
public class RasterObj extends ISceneObject {
	private static final long serialVersionUID = 1L;

	private transient NativeImageMgr.NativeImage d_image;
	private final Matrix4d d_xform = new Matrix4d();
	private float d_opacity = 1f;
	private boolean d_visible = true;
	private boolean d_selected;

	public RasterObj() {
		d_xform.setIdentity();
	}

	@Override
	public Class<?> resolveNativeClass() {
		return RasterObj.class;
	}

	public NativeImageMgr.NativeImage getImage() { return d_image; }

	public void setImage(NativeImageMgr.NativeImage image) { d_image = image; }

	public Matrix4d getTransform() { return new Matrix4d(d_xform); }

	public void setTransform(Matrix4d xform) {
		if (xform == null) d_xform.setIdentity();
		else d_xform.set(xform);
	}

	public float getOpacity() { return d_opacity; }

	public void setOpacity(float opacity) { d_opacity = opacity; }

	@Override public void setVisible(boolean visible) { d_visible = visible; }

	@Override public boolean isVisible() { return d_visible; }

	@Override public void setSelected(boolean selected) { d_selected = selected; }

	@Override public boolean isSelected() { return d_selected; }

	@Override
	public void writeNativeData(INativeStream o) {
		o.writeInt(getKey());
		o.writeBooleans(d_visible, d_selected);
		o.writeFloat(d_opacity);
	}
}
