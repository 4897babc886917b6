// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A snapshot of a collection in its order, with fast lookup of the index of each member. */
public class SortCache<T> {
	private final List<T> d_list;
	private Map<Object, Integer> d_index;

	public SortCache(Collection<? extends T> coll) {
		d_list = new ArrayList<>(coll);
	}

	public int size() {
		return d_list.size();
	}

	public T get(int ix) {
		return d_list.get(ix);
	}

	/** The index of the member (by identity), or -1. */
	public synchronized int indexOf(Object obj) {
		if (d_index == null) {
			d_index = new IdentityHashMap<>();
			for (int i = d_list.size() - 1; i >= 0; i--) d_index.put(d_list.get(i), i);
		}
		Integer ix = d_index.get(obj);
		return ix == null ? -1 : ix;
	}
}
