// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/** A set that compares its members by identity and keeps them in insertion order. */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private LinkedIdentityHashMap<E, Boolean> d_map;

	public LinkedIdentityHashSet() {
		d_map = new LinkedIdentityHashMap<>();
	}

	public LinkedIdentityHashSet(int initialCapacity) {
		d_map = new LinkedIdentityHashMap<>(initialCapacity);
	}

	public LinkedIdentityHashSet(Collection<? extends E> c) {
		d_map = new LinkedIdentityHashMap<>(c.size());
		addAll(c);
	}

	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean isEmpty() {
		return d_map.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean add(E e) {
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedIdentityHashSet<E> clone() {
		try {
			LinkedIdentityHashSet<E> c = (LinkedIdentityHashSet<E>) super.clone();
			c.d_map = d_map.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
