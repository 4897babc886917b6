// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

/** Sets built from arrays. */
public final class Sets {
	private Sets() {
	}

	@SafeVarargs
	public static <T> HashSet<T> fromArrayHS(T... vals) {
		return new HashSet<>(Arrays.asList(vals));
	}

	@SafeVarargs
	public static <T> LinkedHashSet<T> fromArrayLHS(T... vals) {
		return new LinkedHashSet<>(Arrays.asList(vals));
	}

	@SafeVarargs
	public static <T> IdentityHashSet<T> fromArrayIHS(T... vals) {
		return new IdentityHashSet<>(Arrays.asList(vals));
	}

	@SafeVarargs
	public static <T> LinkedIdentityHashSet<T> fromArrayLIHS(T... vals) {
		return new LinkedIdentityHashSet<>(Arrays.asList(vals));
	}

	/** A new set of the collection members followed by the given values. */
	@SafeVarargs
	public static <T> LinkedHashSet<T> appendLHS(Collection<? extends T> coll, T... vals) {
		LinkedHashSet<T> res = new LinkedHashSet<>(coll);
		res.addAll(Arrays.asList(vals));
		return res;
	}
}
