package inferno.util;

import inferno.data2.IIdentifiable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Set implementation that contains only objects with non-negative, unique IDs. The implementation is backed by a
 * <code>BitSet</code> and provides constant time set operations.
 * <p>
 * OBS: IdSet doesn't support <code>iterator()</code>.
 */
public class IdSet<T extends IIdentifiable> extends AbstractSet<T> implements Serializable {
	static final long serialVersionUID = 1L;

	// ====================================================================================================================
	// === fields

	private final BitSet d_set;

	// ====================================================================================================================
	// === constructors

	/**
	 * Create an empty <code>IdSet</code> with an initial capacity of 64.
	 */
	public IdSet() {
		d_set = new BitSet();
	}

	/**
	 * Create an empty <code>IdSet</code> with the specified initial capacity.
	 */
	public IdSet(int nbits) {
		d_set = new BitSet(nbits);
	}

	/**
	 * Create an <code>IdSet</code> with an initial capacity of 'c.size()' and add all of the elements of <code>c</code> to
	 * the set.
	 */
	public IdSet(Collection<? extends T> c) {
		// c.size() is only a starting capacity, not the largest id. The BitSet grows when larger
		// ids are set.
		this(c.size());
		addAll(c);
	}

	// ====================================================================================================================
	// === methods

	/**
	 * <code>IdSet</code> does not support this operation.
	 */
	@Override
	public Iterator<T> iterator() {
		// Inherited methods that iterate this set, such as hashCode and toString, throw as well.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(Object o) {
		// Membership is by id alone, so distinct objects with the same id count as one element. A
		// negative id makes BitSet throw IndexOutOfBoundsException.
		if (o instanceof IIdentifiable)
			return d_set.get(((IIdentifiable) o).getId());

		return false;
	}

	@Override
	public boolean add(T o) {
		// A negative id throws IndexOutOfBoundsException, and a null element throws
		// NullPointerException.
		int id = o.getId();
		if (!d_set.get(id)) {
			d_set.set(id);
			return true;
		}
		return false;

	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		// The fast path ORs the bit sets and returns true even when no bit changed.
		if (c instanceof IdSet)
			d_set.or(((IdSet<?>) c).d_set);
		else
			// super's addAll uses add
			return super.addAll(c);
		return true;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		// The fast path ANDs the bit sets and returns true even when no bit changed.
		if (c instanceof IdSet)
			d_set.and(((IdSet<?>) c).d_set);
		else {
			// super's retainAll uses iterator, which we don't support
			BitSet keep = new BitSet();
			for (Object o : c)
				if (contains(o))
					keep.set(((IIdentifiable) o).getId());
			boolean res = !keep.equals(d_set);
			d_set.and(keep);
			return res;
		}
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		if (c instanceof IdSet)
			d_set.andNot(((IdSet<?>) c).d_set);
		else {
			// super's removeAll uses iterator, which we don't support
			boolean res = false;
			// Removes element by element, so the result is true if any element was present.
			for (Object o : c)
				res |= remove(o);

			return res;
		}
		return true;
	}

	@Override
	public boolean remove(Object o) {
		if (!(o instanceof IIdentifiable))
			return false;
		int id = ((IIdentifiable) o).getId();
		// Read before clearing, so the result reports whether the id was present.
		boolean res = d_set.get(id);
		d_set.clear(id);
		return res;
	}

	@Override
	public boolean isEmpty() {
		return d_set.isEmpty();
	}

	@Override
	public void clear() {
		d_set.clear();
	}

	@Override
	public int size() {
		// Counts the set bits on every call.
		return d_set.cardinality();
	}

} // class
