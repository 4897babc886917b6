/*
 * Combines several predicates into one that accepts a value only when every held predicate accepts
 * it, so an empty list accepts everything. add ignores a predicate already held by equals and
 * reports whether the list changed.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

class CompositeFilter<T> implements Predicate<T>
{
	final List<Predicate<T>> d_filters;

	public CompositeFilter(final Predicate<T>... filters)
	{
		d_filters = new ArrayList<>(Arrays.asList(filters));
	}

	public boolean add(Predicate<T> filter)
	{
		if (d_filters.indexOf(filter) < 0) {
			d_filters.add(filter);
			return true;
		}

		return false;
	}

	public boolean contains(Predicate<? extends T> filter)
	{
		return d_filters.contains(filter);
	}

	public boolean remove(Predicate<T> filter)
	{
		return d_filters.remove(filter);
	}

	@Override
	public boolean test(T t)
	{
		// Stops at the first rejecting predicate, so predicates later in the list are not
		// evaluated for that value.
		for (final Predicate<T> filter : d_filters) {
			if (!filter.test(t)) {
				return false;
			}
		}

		return true;
	}
}
