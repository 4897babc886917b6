// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.NoSuchElementException;

/** The value of a property over several objects: one value, or non-uniform when they differ. */
public final class PropValue<T> {
	private static final PropValue<?> NON_UNIFORM = new PropValue<>(false, null);

	private final boolean d_uniform;
	private final T d_value;

	private PropValue(boolean uniform, T value) {
		d_uniform = uniform;
		d_value = value;
	}

	public static <T> PropValue<T> of(T value) {
		return new PropValue<>(true, value);
	}

	@SuppressWarnings("unchecked")
	public static <T> PropValue<T> nonUniform() {
		return (PropValue<T>) NON_UNIFORM;
	}

	public boolean isUniform() {
		return d_uniform;
	}

	public T get() {
		if (!d_uniform) throw new NoSuchElementException("non-uniform value");
		return d_value;
	}
}
