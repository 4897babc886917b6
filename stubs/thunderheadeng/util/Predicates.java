// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Shared predicates. alwaysTrue() and alwaysFalse() are singletons (kept so through
 * serialization), so that code can recognise them and skip the test; and() and or() drop the
 * members that cannot change their result.
 */
public class Predicates {
	protected Predicates() {
	}

	private static final class True implements Predicate<Object>, Serializable {
		static final long serialVersionUID = 1L;
		static final True INSTANCE = new True();

		@Override
		public boolean test(Object t) {
			return true;
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "alwaysTrue";
		}
	}

	private static final class False implements Predicate<Object>, Serializable {
		static final long serialVersionUID = 1L;
		static final False INSTANCE = new False();

		@Override
		public boolean test(Object t) {
			return false;
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return "alwaysFalse";
		}
	}

	static final class And<T> implements Predicate<T>, Serializable {
		static final long serialVersionUID = 1L;
		final Predicate<? super T>[] d_preds;

		And(Predicate<? super T>[] preds) {
			d_preds = preds;
		}

		@Override
		public boolean test(T t) {
			for (Predicate<? super T> p : d_preds) {
				if (!p.test(t)) return false;
			}
			return true;
		}
	}

	static final class Or<T> implements Predicate<T>, Serializable {
		static final long serialVersionUID = 1L;
		final Predicate<? super T>[] d_preds;

		Or(Predicate<? super T>[] preds) {
			d_preds = preds;
		}

		@Override
		public boolean test(T t) {
			for (Predicate<? super T> p : d_preds) {
				if (p.test(t)) return true;
			}
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>) True.INSTANCE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>) False.INSTANCE;
	}

	/** Whether the predicate is the one alwaysTrue() gives. */
	public static boolean alwaysTrue(Predicate<?> pred) {
		return pred == True.INSTANCE;
	}

	/** Whether the predicate is the one alwaysFalse() gives. */
	public static boolean alwaysFalse(Predicate<?> pred) {
		return pred == False.INSTANCE;
	}

	public static <T> Predicate<T> always(boolean val) {
		return val ? alwaysTrue() : alwaysFalse();
	}

	/** True when all the predicates are. */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public static <T> Predicate<T> and(Predicate<? super T>... preds) {
		List<Predicate<? super T>> kept = new ArrayList<>();
		for (Predicate<? super T> p : preds) {
			if (alwaysFalse(p)) return alwaysFalse();
			if (!alwaysTrue(p)) kept.add(p);
		}
		if (kept.isEmpty()) return alwaysTrue();
		if (kept.size() == 1) return (Predicate<T>) kept.get(0);
		return new And<>(kept.toArray(new Predicate[0]));
	}

	/** True when any of the predicates is. */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public static <T> Predicate<T> or(Predicate<? super T>... preds) {
		List<Predicate<? super T>> kept = new ArrayList<>();
		for (Predicate<? super T> p : preds) {
			if (alwaysTrue(p)) return alwaysTrue();
			if (!alwaysFalse(p)) kept.add(p);
		}
		if (kept.isEmpty()) return alwaysFalse();
		if (kept.size() == 1) return (Predicate<T>) kept.get(0);
		return new Or<>(kept.toArray(new Predicate[0]));
	}
}
