/*
 * Keeps at most one predicate per class and decides whether an object is hidden. Several
 * predicates registered for the same class are joined into a CompositeFilter, and removing one
 * collapses it back to a single predicate. filter(obj) finds the predicate for the object's
 * runtime class by walking its class hierarchy, and caches the result per class. Every
 * registration change, via changed, clears that cache and fires a change event.
 */
package merlin.data;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class DisplayFilter extends ADomainObject<MerlinData>
{
	public static final Predicate<?> FILTER_ALL = Filters.alwaysFalse();

	private final Map<Class<?>, Predicate<?>> d_filters;
	private final Map<Class<?>, Predicate<?>> d_cachedFilters;

	@SuppressWarnings("LeakingThisInConstructor")
	public DisplayFilter(MerlinData owner)
	{
		d_filters = new HashMap<>();
		d_cachedFilters = new HashMap<>();

		setDomain(owner);
	}

	protected void changed(Class<?> clazz)
	{
		d_cachedFilters.clear();
		changedEvt(clazz);
	}

	public <T> void registerFilter(Class<T> type, Predicate<? extends T> filter)
	{
		assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";

		// Registering FILTER_ALL replaces whatever is stored for the type, including a
		// CompositeFilter, instead of joining it. The change event fires here only when the
		// replaced value was not equal to FILTER_ALL.
		if (filter.equals(FILTER_ALL) && !filter.equals(d_filters.put(type, filter))) {
			changed(type);
			return;
		}

		Predicate<?> oldFilter = d_filters.get(type);
		if (oldFilter instanceof CompositeFilter) {
			final CompositeFilter<T> current = (CompositeFilter<T>) oldFilter;
			final boolean changed = current.add((Predicate<T>) filter);
			if (changed) {
				changed(type);
			}
		} else if (oldFilter != null && !filter.equals(oldFilter)) {
			// We are joining an existing filter with this new filter
			final CompositeFilter<T> current = new CompositeFilter<>((Predicate<T>) oldFilter, (Predicate<T>) filter);
			d_filters.put(type, current);
			changed(type);
		} else {
			// Simple case where we add a new filter
			d_filters.put(type, filter);
			changed(type);
		}
	}

	public <T> boolean isRegisteredFilter(Class<T> type, Predicate<? extends T> filter)
	{
		Predicate<?> oldFilter = d_filters.get(type);
		if (oldFilter instanceof CompositeFilter) {
			final CompositeFilter<T> current = (CompositeFilter<T>) oldFilter;
			return current.contains((Predicate<T>) filter);
		} else {
			return filter.equals(oldFilter);
		}
	}

	public <T> void filterAllOfType(Class<T> type)
	{
		registerFilter(type, Filters.alwaysFalse());
	}

	public <T> void removeFilter(Class<T> type, Predicate<T> filter)
	{
		Predicate<?> oldFilter = d_filters.get(type);
		if (oldFilter instanceof CompositeFilter) {
			final CompositeFilter<T> current = (CompositeFilter<T>) oldFilter;
			boolean changed = current.remove(filter);
			if (changed) {
				// Once one predicate is left, it is stored directly in place of the composite, so
				// later lookups no longer go through the wrapper.
				if (current.d_filters.size() == 1) {
					d_filters.put(type, current.d_filters.get(0));
				}

				changed(type);
			}
		} else if (filter.equals(oldFilter)) {
			d_filters.remove(type);
			changed(type);
		}
	}

	public boolean isFilteringAllOf(Class<?> type)
	{
		return Predicates.alwaysFalse(getFilter(type));
	}

	public boolean filter(Object obj)
	{
		final Predicate filter = getFilter(obj.getClass());
		// A null filter means no predicate was found for the class or any of its ancestors, so the
		// object is shown. true means the predicate rejected the object.
		return (filter == null) ? false : !filter.test(obj);
	}

	private Predicate<?> getFilter(Class<?> clazz)
	{
		synchronized (d_cachedFilters) {
			// containsKey is used instead of a null check, so classes with no filter are cached as
			// null and are not searched again.
			if (d_cachedFilters.containsKey(clazz)) {
				return d_cachedFilters.get(clazz);
			}

			final Predicate<?> ret = calculateFilter(clazz);
			d_cachedFilters.put(clazz, ret);
			return ret;
		}
	}

	/**
	 * Looks first at the exact class, then recursively at the superclass chain, then at this
	 * class's interfaces in declaration order, and returns the first hit. For B extends A
	 * implements I, with filters on A and I, A's filter wins.
	 */
	private Predicate<?> calculateFilter(Class<?> clazz)
	{
		Predicate<?> next = d_filters.get(clazz);
		if (next != null) {
			return next;
		}

		final Class<?> superclass = clazz.getSuperclass();
		if (superclass != null) {
			next = calculateFilter(superclass);
			if (next != null) {
				return next;
			}
		}

		final Class<?>[] ifaces = clazz.getInterfaces();
		for (final Class<?> iface : ifaces) {
			next = calculateFilter(iface);
			if (next != null) {
				return next;
			}
		}

		return null;
	}

	public void reset()
	{
		d_filters.clear();
		d_cachedFilters.clear();
		changedEvt();
	}
}
