package merlin.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SetMetrics;
import thunderheadeng.util.SetMetrics.DefFilter;
import thunderheadeng.util.SetMetrics.IFilter;
import thunderheadeng.util.theUtil;

/**
 * Stores the current selection of {@link merlin.data.IMerlinObj}s, including
 * {@link merlin.data.Composite} instances.
 *
 */
public class MerlinSelectionModel extends AMerlinObj implements Serializable, Cloneable, IRestorable {

	public static final long serialVersionUID = 1L;

	private final SetMetrics d_selectionSet = new SetMetrics();

	/**
	 * The argument must be a MerlinSelectionModel or the cast throws. Updates stay paused across
	 * clear and reselect, so listeners never act on the emptied state in between.
	 */
	public void restoreFrom(Object obj) {
		MerlinSelectionModel sel = (MerlinSelectionModel) obj;
		pauseUpdates();
		clear();
		// Entries go back in through select, so children of selected ancestors are pruned again
		// and a selection event fires for each one.
		selectAll(sel.getSelected(Object.class));
		resumeUpdates();
	}

	/**
	 * restoreFrom pauses and resumes on its own. This outer pair puts the results id change inside
	 * the same paused span as the restore.
	 */
	public void loadFrom(MerlinSelectionModel elem) {
		pauseUpdates();
		restoreFrom(elem);
		setResultsId(elem.getResultsId());
		resumeUpdates();
	}

	/**
	 * Can return null if the reflective copy in clone fails.
	 */
	public Object getRestoreObj() {
		return clone();
	}

	public void set(Object... vals) {
		set(Arrays.asList(vals));
	}

	public void set(Collection<?> vals) {
		pauseUpdates();
		clear();
		selectAll(vals);
		resumeUpdates();
	}

	/**
	 * Fires SELECTION_CHANGED for obj and then for every descendant, because isSelected on a child
	 * follows its ancestors. A proxy also notifies the object it wraps. With no domain, only the
	 * proxy target is visited.
	 */
	private <T> void fireHierarchySelEvt(T obj) {
		MerlinData domain;
		if (obj instanceof IDomainObject)
			domain = (MerlinData) ((IDomainObject) obj).getDomain();
		else
			domain = (MerlinData) getDomain();
		if (domain != null) {
			domain.getEvents().changed(obj, MerlinData.SELECTION_CHANGED);
			for (Object child : domain.hierarchy.getChildren(obj))
				fireHierarchySelEvt(child);
		}
		if (obj instanceof Proxy)
			fireHierarchySelEvt(((Proxy) obj).getObj());
	}

	/**
	 * If children of the given object are selected, deselects them.
	 *
	 * @param obj The object whose children should be checked.
	 */
	@SuppressWarnings("unchecked")
	private <T> void deselectChildren(T obj) {
		// Assumes this model has a MerlinData domain, since getDomain() is cast and used without a
		// null check.
		for (Object child : ((MerlinData) getDomain()).hierarchy.getChildren(obj)) {
			// A selected ancestor already makes its descendants selected, so explicit entries
			// below it would be redundant. The descendants get no event here; fireHierarchySelEvt
			// on the new parent covers them.
			d_selectionSet.remove(child);
			deselectChildren((T) child);
		}
	}

	/**
	 * Selects the given object and deselects descendants if present.
	 *
	 * @param obj The object to select.
	 */
	public <T> void select(T obj) {
		pauseUpdates();
		// Objects already covered by a selected ancestor are not stored, which keeps the set free
		// of nested entries.
		if (!isSelected(obj)) {
			if (d_selectionSet.add(obj)) {
				deselectChildren(obj);
				fireHierarchySelEvt(obj);
			}
		}
		resumeUpdates();
	}

	public <T> void select(T... vals) {
		selectAll(Arrays.asList(vals));
	}

	public <T> void selectAll(Collection<? extends T> c) {
		pauseUpdates();
		for (T t : c)
			select(t);
		resumeUpdates();
	}

	/**
	 * Deselects the given object if it is currently selected.
	 *
	 * @param obj
	 *          The object to deselect.
	 */
	public <T> void deselect(T obj) {
		pauseUpdates();
		if (d_selectionSet.remove(obj))
			fireHierarchySelEvt(obj);
		resumeUpdates();
	}

	public <T> void deselect(T... vals) {
		deselectAll(Arrays.asList(vals));
	}

	public <T> void deselectAll(Collection<? extends T> c) {
		pauseUpdates();
		for (T t : c)
			deselect(t);
		resumeUpdates();
	}

	/**
	 * Gets the number of selected objects of the given classes and/or interfaces.
	 *
	 * @param interfaces The base interface classes to include in the count.
	 * @return The number of selected objects.
	 */
	public int getSelectionCount(Class<?>... interfaces) {
		return d_selectionSet.getNum(interfaces);
	}

	/**
	 * Returns the total number of items selected.
	 *
	 * @return Returns the number of selected objects.
	 */
	public int getSelectionCount() {
		return getSelectionCount(Object.class);
	}

	/**
	 * Removes all objects from selection in this model.
	 */
	public void clear() {
		// Each removal fires its own event. deselectAll keeps updates paused while it loops.
		deselectAll(d_selectionSet.filter(Object.class));
	}

	public void reset() {
		pauseUpdates();
		clear();
		// A reset also issues fresh results ids, unlike clear.
		generateResultsIds();
		resumeUpdates();
	}

	/**
	 * Only the parent is checked, but isSelected on the parent recurses, so a selected ancestor at
	 * any depth counts. With no domain the result is false.
	 */
	private boolean isHierarchySelected(Object obj) {
		MerlinData data = (MerlinData) getDomain();
		if (data != null) {
			Object p = data.hierarchy.getParent(obj);
			return p != null ? isSelected(p) : false;
		}
		return false;
	}

	/**
	 * True when any proxy of the element is selected, directly or through an ancestor. isSelected
	 * does not consult proxies.
	 */
	public boolean isProxySelected(Object obj) {
		if (!(obj instanceof ICompElement))
			return false;

		MerlinData data = (MerlinData) getDomain();

		if (data == null)
			return false;

		Proxy p = data.proxies.findFirstProxy((ICompElement) obj, x -> isSelected(x));

		return p != null;
	}

	/**
	 * Checks to see if the given object is selected. If obj is null, this method
	 * will return true if nothing is currently selected. Otherwise, it will only
	 * return true if obj is explicitly found in the selection model or if any of
	 * its ancestors are explicitly selected.
	 *
	 * @param obj The object to check for selection.
	 * @return True if the object is selected or if obj is null and nothing is
	 *         currently selected, false otherwise.
	 */
	public boolean isSelected(Object obj) {
		// A null object stands for "nothing in particular", so it is selected exactly when the
		// selection is empty.
		if (obj == null)
			return isEmpty();
		if (d_selectionSet.contains(obj))
			return true;
		return isHierarchySelected(obj);
	}

	/**
	 * Checks to see if the given object is selected.
	 *
	 * @param obj The object to check for selection.
	 * @return True if obj is explicitly present in the selection model, false
	 *         otherwise.
	 */
	public boolean isDirectlySelected(Object obj) {
		if (obj == null)
			return isEmpty();
		return d_selectionSet.contains(obj);
	}

	/**
	 * Adds the given obj and, recursively, all of its children that are instances
	 * of the given class.
	 *
	 * @param coll The collection to add qualifying entries to.
	 * @param obj The object to add and fetch the children of.
	 * @param iface The class that determines if a child is added to the collection.
	 */
	@SuppressWarnings("unchecked")
	private <T> void collectChildren(Collection<T> coll, T obj, Class<T> iface) {
		// obj is always added. A child that is not an iface instance is skipped along with its
		// whole subtree, even if deeper descendants would match.
		coll.add(obj);
		for (Object child : ((MerlinData) getDomain()).hierarchy.getChildren(obj))
			if (iface.isInstance(child))
				collectChildren(coll, (T) child, iface);
	}

	/**
	 * Returns all selected objects, including children.
	 *
	 * @param iface The lowest base interface to fetch.
	 * @return A set of all selected objects of iface, including children.
	 */
	public <T> Set<T> getSelectedWithChildren(Class<T> iface) {
		Set<T> s1 = d_selectionSet.filter(iface);
		// Identity set in insertion order, so distinct but equal objects are all kept and one
		// reached twice is listed once.
		Set<T> s2 = new LinkedIdentityHashSet<>();
		for (T t : s1)
			collectChildren(s2, t, iface);
		return s2;
	}

	/**
	 * Gets all explicitly selected objects of iface.
	 *
	 * @param ifaces The lowest base interface(s) to fetch.
	 * @return Explicitly selected objects of iface.
	 */
	@SuppressWarnings("unchecked")
	public <T> Set<T> getSelected(Class<? extends T>... ifaces) {
		return (Set<T>) d_selectionSet.filter(ifaces);
	}

	/**
	 * Gets the explicitly selected objects.
	 *
	 * @param filter The filter determining which to return.
	 * @return The explicitly selected objects.
	 */
	public <T> Set<T> getSelected(IFilter<T> filter) {
		return d_selectionSet.filter(filter);
	}

	/**
	 * Returns a filtered collection of objects explicitly selected of the type {@code type} whose elements are accepted by the given {@code pred}. This method uses theUtil.filter.
	 *
	 * @param type The type of objects to return.
	 * @param pred The predicate determining which objects to return.
	 * @return The explicitly selected objects.
	 */
	public <T> IFilteredCollection<T> get(Class<T> type, Predicate<? super T> pred) {
		return theUtil.filter(d_selectionSet.flatten(), type, pred);
	}

	/**
	 * Gets all deep selected (including directly selected) objects of iface.
	 *
	 * @param ifaces The lowest base interface(s) to fetch.
	 * @return Deep selected (including explicit) objects of iface.
	 */
	public <T> Set<T> getDeepSelected(Class<? extends T>... ifaces) {
		// Composites are scanned whether or not they match ifaces. Their deep members of each
		// iface are added to the explicit matches.
		Set<T> set = getSelected(ifaces);
		for (Composite comp : getSelected(Composite.class))
			for (Class<? extends T> iface : ifaces)
				set.addAll(comp.getDeepMembers(iface));
		return set;
	}

	/**
	 * Returns <code>true</code> if there are no deep selected (directly selected, or deep members of selected composites) objects of {@code iface}, otherwise
	 * returns <code>false</code>.
	 *
	 * @param iface The lowest base interface to check.
	 * @return True if no deep selected (including explicit) objects of iface exist.
	 */
	public boolean isDeepEmpty(Class<?> iface) {
		// Checks explicit entries first, so composites are only examined when no direct match
		// exists.
		if (!isEmpty(iface))
			return false;
		for (Composite comp : getSelected(Composite.class))
			if (!comp.getDeepMembers(iface).isEmpty())
				return false;
		return true;
	}

	/**
	 * Flattens selected merlin objects (composite or otherwise) into a
	 * filtered-on-demand collection of T.
	 *
	 * @param type The type of the returned collection.
	 *
	 * @return A filtered view of the selected objects, after they have been
	 *         flattened.
	 */
	public <T> IFilteredCollection<T> flatten(Class<T> type) {
		return flatten(type, Predicates.alwaysTrue());
	}

	/**
	 * Flattens selected merlin objects (composite or otherwise) into a
	 * filtered-on-demand collection of T.
	 *
	 * @param type The type of the returned collection.
	 * @param pred The predicate determining which objects to include.
	 *
	 * @return A filtered view of the selected objects, after they have been
	 *         flattened.
	 */
	public <T> IFilteredCollection<T> flatten(Class<T> type, Predicate<? super T> pred) {
		// Entries that are not IMerlinObj are dropped before flattening. type and pred apply only
		// to the flattened result.
		return theUtil.filter(
				MerlinUtil.flatten(theUtil.filter(d_selectionSet.flatten(), IMerlinObj.class), Object.class),
				type, pred);
	}

	/**
	 * Checks if the selection is exclusive to the given classes and/or
	 * interfaces.
	 *
	 * @param ifaces The classes and/or interfaces to check.
	 * @return True if the selection is exclusive to the given classes and/or
	 *         interfaces.
	 */
	public boolean isExclusive(Class<?>... ifaces) {
		return d_selectionSet.isExclusive(ifaces);
	}

	/**
	 * Checks if the selection is limited to a single object of the given classes
	 * and/or interfaces.
	 *
	 * @param ifaces The classes and/or interfaces to check.
	 * @return True if only one object is selected and its class is a subclass or
	 *         implementer of at least one of the given classes and/or interfaces.
	 */
	public boolean isSingleExclusive(Class<?>... ifaces) {
		// Example: two selected Composites pass isExclusive(Composite.class) but fail here because
		// the count is 2.
		return isExclusive(ifaces) && getSelected(ifaces).size() == 1;
	}

	/**
	 * Checks if selection is empty.
	 *
	 * @return True if it is empty.
	 */
	public boolean isEmpty() {
		return d_selectionSet.isEmpty();
	}

	/**
	 * Checks if selection is empty for elements specified by given filter.
	 *
	 * @param filter The filter for a specific kind of element.
	 *
	 * @return True if it is empty.
	 */
	public <T> boolean isEmpty(IFilter<T> filter) {
		return d_selectionSet.isEmpty(filter);
	}

	/**
	 * Checks if selection is empty for elements of the given class.
	 *
	 * @param iface The class for a specific kind of element.
	 * @return True if it is empty.
	 */
	public boolean isEmpty(Class<?> iface) {
		return d_selectionSet.isEmpty(new DefFilter(iface));
	}

	/**
	 * Queries whether the selected collection contains any element of the given
	 * interfaces.
	 *
	 * @param ifaces The interfaces of which to check for presence in the selected
	 *          collection.
	 * @return True if any element is present in the selected collection.
	 */
	public boolean contains(Class<?>... ifaces) {
		// Returns false when no classes are given.
		for (Class<?> iface : ifaces)
			if (d_selectionSet.containsAny(iface, Predicates.alwaysTrue()))
				return true;
		return false;
	}

	/**
	 * Clones the MerlinSelectionModel and its SetMetrics so they are independent.
	 */
	@Override
	public MerlinSelectionModel clone() {
		MerlinSelectionModel result = (MerlinSelectionModel) super.clone();
		try {
			// super.clone() shares the final d_selectionSet, so the field is overwritten
			// reflectively with a cloned set. Without this, changes to the copy would show up in
			// the original.
			theUtil.assignFinalField(result, MerlinSelectionModel.class, "d_selectionSet", d_selectionSet.clone());
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
			// On reflection failure the stack trace is printed and callers get null, not an
			// exception.
			return null;
		}
		return result;
	}

	@Override
	public String toString() {
		return String.format("MerlinSelectionModel[d_selectionSet=%s]", d_selectionSet.toString());
	}
}
