// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/** A set that compares its members by identity; iteration order is unspecified. */
public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private IdentityHashMap<E, Boolean> d_map;

	public IdentityHashSet() {
		d_map = new IdentityHashMap<>();
	}

	public IdentityHashSet(int expectedSize) {
		d_map = new IdentityHashMap<>(Math.max(expectedSize, 4));
	}

	public IdentityHashSet(Collection<? extends E> c) {
		d_map = new IdentityHashMap<>(Math.max(c.size(), 4));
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
	public IdentityHashSet<E> clone() {
		try {
			IdentityHashSet<E> c = (IdentityHashSet<E>) super.clone();
			c.d_map = new IdentityHashMap<>(d_map);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
