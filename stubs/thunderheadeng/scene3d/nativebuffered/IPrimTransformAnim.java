// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

/** A transform applied to the primitives of a display. */
public interface IPrimTransformAnim {
	/** The transform. */
	Matrix4d getTransform();
}
