// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

/** A set of objects (by identity, in insertion order) queried by class: counts, subsets and tests. */
public class SetMetrics implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** Chooses members of a SetMetrics. */
	public interface IFilter<T> {
		boolean accept(Object obj);
	}

	/** Accepts the instances of one class or interface. */
	public static class DefFilter<T> implements IFilter<T>, Serializable {
		static final long serialVersionUID = 1L;
		private final Class<T> d_type;

		public DefFilter(Class<T> type) {
			d_type = type;
		}

		@Override
		public boolean accept(Object obj) {
			return d_type.isInstance(obj);
		}
	}

	private LinkedIdentityHashSet<Object> d_set = new LinkedIdentityHashSet<>();

	public synchronized boolean add(Object obj) {
		return d_set.add(obj);
	}

	public synchronized boolean remove(Object obj) {
		return d_set.remove(obj);
	}

	public synchronized boolean contains(Object obj) {
		return d_set.contains(obj);
	}

	public synchronized boolean isEmpty() {
		return d_set.isEmpty();
	}

	public synchronized boolean isEmpty(IFilter<?> filter) {
		for (Object o : d_set) {
			if (filter.accept(o)) return false;
		}
		return true;
	}

	private static boolean isAny(Object o, Class<?>[] types) {
		for (Class<?> c : types) {
			if (c.isInstance(o)) return true;
		}
		return false;
	}

	/** The number of members that are instances of any of the classes. */
	public synchronized int getNum(Class<?>... types) {
		int n = 0;
		for (Object o : d_set) {
			if (isAny(o, types)) n++;
		}
		return n;
	}

	/** The members that are instances of the class, in order. */
	public <T> Set<T> filter(Class<T> type) {
		return filter(new DefFilter<>(type));
	}

	/** The members that are instances of any of the classes, in order. */
	public synchronized Set<?> filter(Class<?>... types) {
		Set<Object> res = new LinkedIdentityHashSet<>();
		for (Object o : d_set) {
			if (isAny(o, types)) res.add(o);
		}
		return res;
	}

	/** The members the filter accepts, in order. */
	@SuppressWarnings("unchecked")
	public synchronized <T> Set<T> filter(IFilter<T> filter) {
		Set<T> res = new LinkedIdentityHashSet<>();
		for (Object o : d_set) {
			if (filter.accept(o)) res.add((T) o);
		}
		return res;
	}

	/** All members, in order. */
	public synchronized Collection<Object> flatten() {
		return new ArrayList<>(d_set);
	}

	/** True when every member is an instance of one of the classes (and there is a member). */
	public synchronized boolean isExclusive(Class<?>... types) {
		if (d_set.isEmpty()) return false;
		for (Object o : d_set) {
			if (!isAny(o, types)) return false;
		}
		return true;
	}

	/** Whether a member is an instance of the class and passes the predicate. */
	public synchronized boolean containsAny(Class<?> type, Predicate<Object> pred) {
		for (Object o : d_set) {
			if (type.isInstance(o) && pred.test(o)) return true;
		}
		return false;
	}

	@Override
	public synchronized SetMetrics clone() {
		try {
			SetMetrics c = (SetMetrics) super.clone();
			c.d_set = d_set.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	@Override
	public synchronized String toString() {
		return d_set.toString();
	}
}
