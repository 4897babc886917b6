// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * What happened to objects of one type during one notification: objects added, removed, and
 * changed, each change with its change keys (for example a property or a channel constant).
 */
public interface IEventRecord<T> {
	Set<T> getAddedObjs();

	Set<T> getRemovedObjs();

	boolean hasAddedObjs();

	boolean hasRemovedObjs();

	/** Objects changed with any of the given keys, or with any key when none are given. */
	Set<T> getChangedObjs(Object... changes);

	boolean hasChangedObjs(Object... changes);

	/** Objects changed with at least one key not among the given ones. */
	Set<T> getChangedNotOfType(Object... changes);

	/** Whether any object was changed with one of the given keys. */
	boolean containsChange(Object... changes);

	/** Whether obj was changed, with one of the given keys when any are given. */
	boolean isChanged(Object obj, Object... changes);

	/** The distinct change keys, in the order first seen. */
	List<Object> getChanges();

	/** True when nothing was added or removed, only changed. */
	boolean areChangesOnly();

	/** True when every change key is one of the given ones. */
	boolean areChangesExclusiveTo(Object... changes);

	/** True when anything was added, removed or changed. */
	boolean isModified();

	boolean isEmpty();

	/** The record reduced to the objects that pass the filter. */
	IEventRecord<T> filter(Predicate<? super T> filter);

	/** The changed objects that have at least one change key passing the filter. */
	Set<T> filterChanges(Predicate<Object> filter);
}
