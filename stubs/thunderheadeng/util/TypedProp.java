// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/** A property that knows the class of its values and carries a set of markers. */
public class TypedProp<T> extends IPropertySet.Prop<T> {
	static final long serialVersionUID = 1L;

	public final Class<T> type;
	public final Set<Object> markers;

	@SuppressWarnings("unchecked")
	public TypedProp(Object key, Class<?> type, T defVal, Set<Object> markers) {
		super(key, defVal);
		this.type = (Class<T>) type;
		this.markers = markers == null ? Collections.emptySet() : new HashSet<>(markers);
	}

	public TypedProp(Object key, Class<?> type, Set<Object> markers) {
		this(key, type, null, markers);
	}

	public TypedProp(Object key, Class<?> type, T defVal) {
		this(key, type, defVal, null);
	}

	public boolean testMarker(Object marker) {
		return markers.contains(marker);
	}

	public Stream<?> streamMarkers() {
		return markers.stream();
	}
}
