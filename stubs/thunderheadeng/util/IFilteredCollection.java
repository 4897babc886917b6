// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.List;
import java.util.Set;
import java.util.Spliterator;

/**
 * The members of a collection that passed a filter, in the source order. It serves as a list and,
 * when the source held no repeats, as a set.
 */
public interface IFilteredCollection<T> extends List<T>, Set<T> {
	/** True when the filter kept every member of the source (so also for an empty source). */
	boolean isExclusive();

	@Override
	default Spliterator<T> spliterator() {
		return List.super.spliterator();
	}
}
