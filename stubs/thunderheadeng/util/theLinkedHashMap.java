// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** A theHashMap that keeps its keys in insertion order. */
public class theLinkedHashMap<K, V> extends theHashMap<K, V> {
	static final long serialVersionUID = 1L;

	public theLinkedHashMap(int capacity, float loadFactor, IHasher<?> hasher) {
		super(capacity, loadFactor, hasher);
	}

	@Override
	HashMap<Key, V> newMap(int capacity, float loadFactor) {
		return new LinkedHashMap<>(capacity, loadFactor);
	}
}
