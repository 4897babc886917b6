// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** A typed property meant to be read and written by its users. */
public class RWProp<T> extends RProp<T> {
	static final long serialVersionUID = 1L;

	public RWProp(Object key, Class<T> type, T defVal) {
		super(key, type, defVal);
	}

	public RWProp(Object key, Class<T> type) {
		super(key, type);
	}
}
