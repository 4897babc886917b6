// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

/** Gives the props of each primitive of a geometry, by primitive index. */
public interface IPropsSrc extends IDisplayProps, Serializable {
	/** The props of primitive idx. */
	IPrimProps get(int idx);

	/**
	 * How many primitives, starting at start, share the props of start; at least 1 and at most max
	 * (when max is at least 1).
	 */
	int getUniformCount(int start, int max);
}
