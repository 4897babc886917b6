// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** A serializable predicate whose combinations stay serializable. */
public abstract class APredicate<T> implements Predicate<T>, Serializable {
	static final long serialVersionUID = 1L;

	@Override
	public Predicate<T> and(Predicate<? super T> other) {
		return Predicates.and(this, other);
	}

	@Override
	public Predicate<T> or(Predicate<? super T> other) {
		return Predicates.or(this, other);
	}

	@Override
	public Predicate<T> negate() {
		return new Not<>(this);
	}

	static final class Not<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		final Predicate<T> d_pred;

		Not(Predicate<T> pred) {
			d_pred = pred;
		}

		@Override
		public boolean test(T t) {
			return !d_pred.test(t);
		}
	}
}
