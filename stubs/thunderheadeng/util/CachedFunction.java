// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** A function whose result for each argument (by equals) is computed once. */
public class CachedFunction<T, R> implements Function<T, R> {
	private final Function<? super T, ? extends R> d_func;
	private final Map<T, R> d_results = new HashMap<>();

	public CachedFunction(Function<? super T, ? extends R> func) {
		d_func = func;
	}

	@Override
	public synchronized R apply(T t) {
		if (d_results.containsKey(t)) return d_results.get(t);
		R r = d_func.apply(t);
		d_results.put(t, r);
		return r;
	}
}
