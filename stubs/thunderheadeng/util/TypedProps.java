// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Factories of typed properties. */
public final class TypedProps {
	private TypedProps() {
	}

	/** A property whose type is the class of its (non-null) default. */
	@SuppressWarnings("unchecked")
	public static <T> TypedProp<T> newProp(Object key, T defVal) {
		return new TypedProp<>(key, (Class<T>) defVal.getClass(), defVal);
	}

	/** A property with a null default. */
	public static <T> TypedProp<T> newProp(Object key, Class<? super T> type) {
		return new TypedProp<>(key, type, (T) null);
	}

	public static <T> TypedProp<T> newProp(Object key, Class<? super T> type, T defVal) {
		return new TypedProp<>(key, type, defVal);
	}

	/** A property of a generic or array type, whose class cannot be written as Class&lt;T&gt;. */
	@SuppressWarnings("rawtypes")
	public static <T> TypedProp<T> newGenericProp(Object key, Class type, T defVal) {
		return new TypedProp<>(key, type, defVal);
	}
}
