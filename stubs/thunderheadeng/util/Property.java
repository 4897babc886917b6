// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.NoSuchElementException;

/**
 * The value of a property over one or more objects: a single value, several differing values
 * (non-uniform), or none because the objects do not support the property.
 */
public final class Property<T> {
	private static final Property<?> NOT_SUPPORTED = new Property<>(false, false, null);
	private static final Property<?> NON_UNIFORM = new Property<>(true, false, null);

	private final boolean d_supported;
	private final boolean d_uniform;
	private final T d_value;

	private Property(boolean supported, boolean uniform, T value) {
		d_supported = supported;
		d_uniform = uniform;
		d_value = value;
	}

	public static <T> Property<T> of(T value) {
		return new Property<>(true, true, value);
	}

	/** A uniform value, or not supported when the value is null. */
	public static <T> Property<T> ofNullable(T value) {
		return value == null ? notSupported() : of(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> Property<T> notSupported() {
		return (Property<T>) NOT_SUPPORTED;
	}

	@SuppressWarnings("unchecked")
	public static <T> Property<T> nonUniform() {
		return (Property<T>) NON_UNIFORM;
	}

	public boolean isSupported() {
		return d_supported;
	}

	/** True when there is one value. */
	public boolean isUniform() {
		return d_supported && d_uniform;
	}

	/** The single value; throws when there is none. */
	public T get() {
		if (!isUniform()) throw new NoSuchElementException(d_supported ? "non-uniform value" : "not supported");
		return d_value;
	}

	public T orElse(T other) {
		return isUniform() ? d_value : other;
	}
}
