// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;

/** Key-value metadata attached to legacy geometry. */
public class Meta implements Serializable {
	static final long serialVersionUID = 1L;

	private final HashMap<Object, Object> d_values = new HashMap<>();

	public Object get(Object key) {
		return d_values.get(key);
	}
}
