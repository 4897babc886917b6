// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Holds the added, removed and changed objects of a record and answers the queries on them. */
public abstract class AEventRec<T> implements IEventRecord<T> {
	protected final Set<T> d_added = new LinkedIdentityHashSet<>();
	protected final Set<T> d_removed = new LinkedIdentityHashSet<>();
	/** Changed objects, each with its change keys in the order given. */
	protected final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();

	protected void recordAdded(T obj) {
		// An object removed and added back within one notification counts as added only
		if (!d_removed.remove(obj)) d_added.add(obj);
	}

	/** A removed object no longer counts as changed. */
	protected void recordRemoved(T obj) {
		d_changed.remove(obj);
		if (!d_added.remove(obj)) d_removed.add(obj);
	}

	protected void recordChanged(T obj, Object... changes) {
		if (d_removed.contains(obj)) return;
		Set<Object> keys = d_changed.computeIfAbsent(obj, k -> new LinkedHashSet<>());
		if (changes == null || changes.length == 0) {
			keys.add(EventChannel.EVT_GENERAL);
		} else {
			keys.addAll(Arrays.asList(changes));
		}
	}

	protected void addAll(AEventRec<? extends T> other) {
		for (T o : other.d_removed) recordRemoved(o);
		for (T o : other.d_added) recordAdded(o);
		for (Map.Entry<? extends T, Set<Object>> e : other.d_changed.entrySet()) {
			d_changed.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
		}
	}

	private static boolean matches(Set<Object> keys, Object[] changes) {
		if (changes == null || changes.length == 0) return !keys.isEmpty();
		for (Object c : changes) {
			if (keys.contains(c)) return true;
		}
		return false;
	}

	@Override
	public Set<T> getAddedObjs() {
		return Collections.unmodifiableSet(d_added);
	}

	@Override
	public Set<T> getRemovedObjs() {
		return Collections.unmodifiableSet(d_removed);
	}

	@Override
	public boolean hasAddedObjs() {
		return !d_added.isEmpty();
	}

	@Override
	public boolean hasRemovedObjs() {
		return !d_removed.isEmpty();
	}

	@Override
	public Set<T> getChangedObjs(Object... changes) {
		Set<T> res = new LinkedIdentityHashSet<>();
		for (Map.Entry<T, Set<Object>> e : d_changed.entrySet()) {
			if (matches(e.getValue(), changes)) res.add(e.getKey());
		}
		return res;
	}

	@Override
	public boolean hasChangedObjs(Object... changes) {
		for (Set<Object> keys : d_changed.values()) {
			if (matches(keys, changes)) return true;
		}
		return false;
	}

	@Override
	public Set<T> getChangedNotOfType(Object... changes) {
		List<Object> excluded = Arrays.asList(changes);
		Set<T> res = new LinkedIdentityHashSet<>();
		for (Map.Entry<T, Set<Object>> e : d_changed.entrySet()) {
			for (Object k : e.getValue()) {
				if (!excluded.contains(k)) {
					res.add(e.getKey());
					break;
				}
			}
		}
		return res;
	}

	@Override
	public boolean containsChange(Object... changes) {
		return hasChangedObjs(changes);
	}

	@Override
	public boolean isChanged(Object obj, Object... changes) {
		Set<Object> keys = d_changed.get(obj);
		return keys != null && matches(keys, changes);
	}

	@Override
	public List<Object> getChanges() {
		Set<Object> all = new LinkedHashSet<>();
		for (Set<Object> keys : d_changed.values()) all.addAll(keys);
		return new ArrayList<>(all);
	}

	@Override
	public boolean areChangesOnly() {
		return d_added.isEmpty() && d_removed.isEmpty();
	}

	@Override
	public boolean areChangesExclusiveTo(Object... changes) {
		List<Object> allowed = Arrays.asList(changes);
		for (Set<Object> keys : d_changed.values()) {
			if (!allowed.containsAll(keys)) return false;
		}
		return true;
	}

	@Override
	public boolean isModified() {
		return !isEmpty();
	}

	@Override
	public boolean isEmpty() {
		return d_added.isEmpty() && d_removed.isEmpty() && d_changed.isEmpty();
	}

	@Override
	public IEventRecord<T> filter(Predicate<? super T> filter) {
		EventRecord<T> res = new EventRecord<>();
		for (T o : d_added) if (filter.test(o)) res.d_added.add(o);
		for (T o : d_removed) if (filter.test(o)) res.d_removed.add(o);
		for (Map.Entry<T, Set<Object>> e : d_changed.entrySet()) {
			if (filter.test(e.getKey())) res.d_changed.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
		}
		return res;
	}

	@Override
	public Set<T> filterChanges(Predicate<Object> filter) {
		Set<T> res = new LinkedIdentityHashSet<>();
		for (Map.Entry<T, Set<Object>> e : d_changed.entrySet()) {
			for (Object k : e.getValue()) {
				if (filter.test(k)) {
					res.add(e.getKey());
					break;
				}
			}
		}
		return res;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[added=" + d_added + ", removed=" + d_removed + ", changed=" + d_changed + "]";
	}

	/** A record merged from channels or reduced by a filter. */
	static class EventRecord<T> extends AEventRec<T> {
	}
}
