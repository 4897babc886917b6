// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** Holds a value that may be null, so that "a null value" differs from "no value". */
public final class Nullable<T> implements Serializable {
	static final long serialVersionUID = 1L;

	private static final Nullable<?> NULL = new Nullable<>(null);

	public final T val;

	private Nullable(T val) {
		this.val = val;
	}

	public static <T> Nullable<T> of(T val) {
		return val == null ? getNull() : new Nullable<>(val);
	}

	@SuppressWarnings("unchecked")
	public static <T> Nullable<T> getNull() {
		return (Nullable<T>) NULL;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Nullable && Objects.equals(val, ((Nullable<?>) obj).val);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(val);
	}

	@Override
	public String toString() {
		return "Nullable(" + val + ")";
	}
}
