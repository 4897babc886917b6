// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

/** Shares equal objects: gives back the instance already pooled that equals the one asked for. */
public class HashPool<T> {
	private final Map<T, T> d_pool = new HashMap<>();

	/** The pooled instance equal to obj; obj itself is pooled when there is none. */
	public synchronized T getExisting(T obj) {
		T existing = d_pool.putIfAbsent(obj, obj);
		return existing != null ? existing : obj;
	}
}
