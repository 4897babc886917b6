// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** Accepts the objects that are instances of one of the given classes. */
public class TypeFilter<T> implements Predicate<T>, Serializable {
	static final long serialVersionUID = 1L;

	private final Class<?>[] d_types;

	public TypeFilter(Class<?>... types) {
		d_types = types.clone();
	}

	@Override
	public boolean test(T t) {
		for (Class<?> c : d_types) {
			if (c.isInstance(t)) return true;
		}
		return false;
	}
}
