// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** A typed property meant to be read by its users. */
public class RProp<T> extends TypedProp<T> {
	static final long serialVersionUID = 1L;

	public RProp(Object key, Class<T> type, T defVal) {
		super(key, type, defVal);
	}

	public RProp(Object key, Class<T> type) {
		super(key, type, (T) null);
	}
}
