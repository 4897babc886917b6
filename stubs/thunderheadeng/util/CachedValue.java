// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * A value computed on first use and kept until cleared. The value itself is not serialized, so a
 * restored object computes it again.
 */
public class CachedValue<T> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private transient boolean d_valid;
	private transient T d_value;

	/** The kept value, computed by the supplier when there is none. */
	public synchronized T get(Supplier<? extends T> supplier) {
		return unsafeGet(supplier);
	}

	/** As get, without locking, for values used by one thread only. */
	public T unsafeGet(Supplier<? extends T> supplier) {
		if (!d_valid) {
			d_value = supplier.get();
			d_valid = true;
		}
		return d_value;
	}

	public synchronized void set(T value) {
		d_value = value;
		d_valid = true;
	}

	public synchronized void clear() {
		d_value = null;
		d_valid = false;
	}

	/** A new, empty cache: a copy computes its own value. */
	@SuppressWarnings("unchecked")
	@Override
	public CachedValue<T> clone() {
		try {
			CachedValue<T> c = (CachedValue<T>) super.clone();
			c.d_value = null;
			c.d_valid = false;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
