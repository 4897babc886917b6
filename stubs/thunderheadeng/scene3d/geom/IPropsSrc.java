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

	/** The props of the count primitives from start, as a source of their own (indexed from 0). */
	default IPropsSrc subset(int start, int count) {
		PropsBuilder b = new PropsBuilder();
		for (int i = 0, rem; i < count; i += rem) {
			rem = Math.max(1, getUniformCount(start + i, count - i));
			b.add(get(start + i), Math.min(rem, count - i));
		}
		return b.finalizeProps();
	}
}
