// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.function.Supplier;

/** A supplier that asks its source once and then gives the same value. */
public class CachedSupplier<T> implements Supplier<T> {
	private final Supplier<? extends T> d_source;
	private boolean d_done;
	private T d_value;

	public CachedSupplier(Supplier<? extends T> source) {
		d_source = source;
	}

	@Override
	public synchronized T get() {
		if (!d_done) {
			d_value = d_source.get();
			d_done = true;
		}
		return d_value;
	}
}
