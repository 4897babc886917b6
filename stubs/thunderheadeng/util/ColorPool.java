// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.awt.Color;

/** Shares equal Color instances. */
public final class ColorPool {
	private static final HashPool<Color> s_pool = new HashPool<>();

	private ColorPool() {
	}

	/** The pooled colour equal to c (c itself the first time). */
	public static Color get(Color c) {
		return c == null ? null : s_pool.getExisting(c);
	}
}
