// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/** A value computed on use and held softly, so the garbage collector may drop it under memory pressure. */
public class SoftCachedValue<T> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private transient SoftReference<T> d_ref;

	/** The kept value, computed again by the supplier when there is none. */
	public synchronized T get(Supplier<? extends T> supplier) {
		T v = d_ref == null ? null : d_ref.get();
		if (v == null) {
			v = supplier.get();
			d_ref = new SoftReference<>(v);
		}
		return v;
	}

	public synchronized void clear() {
		d_ref = null;
	}

	/** A new, empty cache. */
	@SuppressWarnings("unchecked")
	@Override
	public SoftCachedValue<T> clone() {
		try {
			SoftCachedValue<T> c = (SoftCachedValue<T>) super.clone();
			c.d_ref = null;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
