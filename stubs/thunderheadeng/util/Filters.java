// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Serializable filters (predicates) that accept or reject given objects, collections or everything. */
public class Filters extends Predicates {
	protected Filters() {
	}

	/** Accepts the members of a collection (by the collection's own contains). */
	static final class InColl<T> implements Predicate<T>, Serializable {
		static final long serialVersionUID = 1L;
		final Collection<?> d_coll;
		final boolean d_accept;

		InColl(Collection<?> coll, boolean accept) {
			d_coll = coll;
			d_accept = accept;
		}

		@Override
		public boolean test(T t) {
			return d_coll.contains(t) == d_accept;
		}
	}

	/** Accepts the given objects themselves (by identity: properties with one key stay apart). */
	static final class InArray<T> implements Predicate<T>, Serializable {
		static final long serialVersionUID = 1L;
		final Object[] d_objs;
		final boolean d_accept;

		InArray(Object[] objs, boolean accept) {
			d_objs = objs;
			d_accept = accept;
		}

		@Override
		public boolean test(T t) {
			for (Object o : d_objs) {
				if (o == t) return d_accept;
			}
			return !d_accept;
		}

		@Override
		public String toString() {
			return (d_accept ? "accept" : "reject") + Arrays.toString(d_objs);
		}
	}

	/** Remembers the result for each object tested. */
	static final class Cache<T> implements Predicate<T>, Serializable {
		static final long serialVersionUID = 1L;
		final Predicate<? super T> d_pred;
		final Map<T, Boolean> d_results = new HashMap<>();

		Cache(Predicate<? super T> pred) {
			d_pred = pred;
		}

		@Override
		public boolean test(T t) {
			synchronized (d_results) {
				Boolean r = d_results.get(t);
				if (r == null) {
					r = d_pred.test(t);
					d_results.put(t, r);
				}
				return r;
			}
		}
	}

	public static <T> Predicate<T> acceptAll() {
		return alwaysTrue();
	}

	public static <T> Predicate<T> acceptAll(Class<T> type) {
		return alwaysTrue();
	}

	public static <T> Predicate<T> rejectAll() {
		return alwaysFalse();
	}

	public static <T> Predicate<T> rejectAll(Class<T> type) {
		return alwaysFalse();
	}

	/** Accepts the members of the collection. */
	public static <T> Predicate<T> accept(Collection<? extends T> coll) {
		return new InColl<>(coll, true);
	}

	public static <T> Predicate<T> accept(Collection<?> coll, Class<T> type) {
		return new InColl<>(coll, true);
	}

	/** Accepts the given object alone. */
	public static <T> Predicate<T> accept(T obj) {
		return new InArray<>(new Object[] { obj }, true);
	}

	@SafeVarargs
	public static <T> Predicate<T> accept(T... objs) {
		return new InArray<>(objs.clone(), true);
	}

	/** Rejects the members of the collection. */
	public static <T> Predicate<T> reject(Collection<? extends T> coll) {
		return new InColl<>(coll, false);
	}

	public static <T> Predicate<T> reject(Collection<?> coll, Class<T> type) {
		return new InColl<>(coll, false);
	}

	/** Rejects the given object alone. */
	public static <T> Predicate<T> reject(T obj) {
		return new InArray<>(new Object[] { obj }, false);
	}

	@SafeVarargs
	public static <T> Predicate<T> reject(T... objs) {
		return new InArray<>(objs.clone(), false);
	}

	/** The predicate with its results remembered per object (by equals). */
	public static <T> Predicate<T> cache(Predicate<? super T> pred) {
		return new Cache<>(pred);
	}
}
