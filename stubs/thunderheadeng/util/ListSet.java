// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** A small set kept as a list in insertion order; lookups scan the list. */
public class ListSet<T> extends AbstractSet<T> implements Serializable {
	static final long serialVersionUID = 1L;

	private final ArrayList<T> d_list;

	public ListSet(int capacity) {
		d_list = new ArrayList<>(capacity);
	}

	public ListSet(Collection<? extends T> coll) {
		d_list = new ArrayList<>(coll.size());
		addAll(coll);
	}

	@Override
	public boolean add(T t) {
		if (d_list.contains(t)) return false;
		return d_list.add(t);
	}

	@Override
	public Iterator<T> iterator() {
		return d_list.iterator();
	}

	@Override
	public int size() {
		return d_list.size();
	}
}
