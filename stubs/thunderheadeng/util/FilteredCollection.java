// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;

/** The list that theUtil.filter returns. */
class FilteredCollection<T> extends ArrayList<T> implements IFilteredCollection<T> {
	static final long serialVersionUID = 1L;

	FilteredCollection() {
	}

	FilteredCollection(Collection<? extends T> c) {
		super(c);
	}
}
