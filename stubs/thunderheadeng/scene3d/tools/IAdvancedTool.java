// Stand-in for the maker's native renderer (drawing tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.tools;

import javax.vecmath.Matrix4d;

/** A tool that may give a frame for angle snapping. */
public interface IAdvancedTool {
	/** The frame (origin and axes) that angle snaps are measured in, or null when there is none. */
	Matrix4d getAngledSnapBasis();
}
