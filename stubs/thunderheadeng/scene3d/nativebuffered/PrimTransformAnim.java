// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

/** A fixed transform applied to the primitives of a display. */
public class PrimTransformAnim implements IPrimTransformAnim, Serializable {
	private static final long serialVersionUID = 1L;

	private final Matrix4d d_xform;

	public PrimTransformAnim(Matrix4d xform) {
		d_xform = new Matrix4d(xform);
	}

	@Override
	public Matrix4d getTransform() {
		return new Matrix4d(d_xform);
	}
}
