/*
 * Keeps a set of known objects and, on each update, reports which active objects are new and which
 * known ones have gone. Callers run beginUpdate, which fills the adds and removes collections and
 * registers adds at once, then endUpdate with those removes, which drops them. Removed objects
 * stay tracked until endUpdate runs. Membership is by identity or by equals, chosen by the
 * constructor flag, and iteration keeps insertion order.
 */
package inferno.sim;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Tracks objects added and removed between updates. */
public class ObjectTracker<T, ChangesT> implements Serializable {
	static final long serialVersionUID = 1L;
	/** all tracked objects */
	private final Set<T> d_objs;
	private final boolean d_identitySets;
	public ObjectTracker() {
		this(true);
	}
	
	public ObjectTracker(boolean identitySets) {
		d_objs = identitySets ? new LinkedIdentityHashSet() : new LinkedHashSet<T>();
		this.d_identitySets = identitySets;
	}

	public ChangesT beginUpdate(final Collection<? extends T> active, final Collection<T> adds, final Collection<T> removes) {
		// If active is already a Set it is used as given, with that set's own equality, so the
		// identity flag only matters for other collections.
		Predicate<T> removalFilter = new DefRemovalFilter<T>((Collection<T>) active, d_identitySets);
		getAddsAndRemoves(active, adds, removes, removalFilter);
		// Returns null; results are reported only through the adds and removes collections.
		return null;
	}

	protected void getAddsAndRemoves(final Collection<? extends T> active, final Collection<T> adds, final Collection<T> removes, Predicate<T> removalFilter) {
		for (T o : d_objs) {
			if (removalFilter.test(o)) {
				removes.add(o);
			}
		}

		for (T o : active) {
			// New objects join the tracked set at once, so an object listed twice in active is
			// reported as added only once.
			if (!d_objs.contains(o)) {
				adds.add(o);
				d_objs.add(o);
			}
		}
	}

	public void endUpdate(final Collection<? extends T> removes) {
		d_objs.removeAll(removes);
	}
	
	public Set<T> getObjs(){
		return d_objs;
	}

	/** Accepts objects that are not in the currently active collection. */
	public static class DefRemovalFilter<T> implements Predicate<T> {
		private final Set<T> d_currentActiveObjs;
		
		public DefRemovalFilter(Collection<T> active) {
			this(active, true);
		}
		
		public DefRemovalFilter(Collection<T> active, boolean identity) {
			if (active instanceof Set)
				d_currentActiveObjs = (Set<T>) active;
			else if (identity)
				d_currentActiveObjs = new IdentityHashSet(active);
			else
				d_currentActiveObjs = new HashSet<T>(active);
		}

		@Override
		public boolean test(T t) {
			return !d_currentActiveObjs.contains(t);
		}

	}
}
