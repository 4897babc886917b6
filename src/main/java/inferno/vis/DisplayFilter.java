/*
 * Keeps one predicate per class in insertion order; accept is checked for each drawn object and
 * isFilteringAllOf decides whether a whole layer is skipped. Every method locks the instance, so
 * the map is never read while it is being changed.
 */
package inferno.vis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.Predicates;

/**
 * The display filters of a view, one per type. A filter decides which objects of its type are
 * drawn; types are classes of drawn objects or marker classes that switch a layer of drawing on
 * and off. A type with no filter is drawn in full.
 */
public class DisplayFilter {
	/** The filter that hides every object of its type. */
	@SuppressWarnings("rawtypes")
	public static final Predicate FILTER_ALL = Predicates.alwaysFalse();

	private final Map<Class<?>, Predicate<Object>> d_filters = new LinkedHashMap<>();

	/** Sets the filter of the type, replacing any it had. */
	@SuppressWarnings("unchecked")
	public synchronized void registerFilter(Class<?> type, Predicate<?> filter) {
		d_filters.put(type, (Predicate<Object>) filter);
	}

	/** Removes the filter of the type, so that all of it is drawn again. */
	public synchronized void removeFilter(Class<?> type) {
		d_filters.remove(type);
	}

	/** Whether a filter hiding everything is set for the type (or a type it extends). */
	public synchronized boolean isFilteringAllOf(Class<?> type) {
		for (Map.Entry<Class<?>, Predicate<Object>> e : d_filters.entrySet()) {
			// A filter on a supertype also covers subtypes: FILTER_ALL registered for Object makes
			// this true for every type.
			if (e.getKey().isAssignableFrom(type) && Predicates.alwaysFalse(e.getValue()))
				return true;
		}
		return false;
	}

	/** Whether obj passes the filters of every type it is an instance of. */
	public synchronized boolean accept(Object obj) {
		for (Map.Entry<Class<?>, Predicate<Object>> e : d_filters.entrySet()) {
			// Every matching filter must accept, so an object matching none is always drawn.
			if (e.getKey().isInstance(obj) && !e.getValue().test(obj))
				return false;
		}
		return true;
	}
}
