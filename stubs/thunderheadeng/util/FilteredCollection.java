// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.ArrayList;

/** The list that theUtil.filter returns. */
class FilteredCollection<T> extends ArrayList<T> implements IFilteredCollection<T> {
	static final long serialVersionUID = 1L;

	/** The number of source members looked at. */
	private int d_sourceCount = 0;

	FilteredCollection() {
	}

	void countSource() {
		d_sourceCount++;
	}

	@Override
	public boolean isExclusive() {
		return size() == d_sourceCount;
	}
}
