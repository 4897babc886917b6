package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Maintains a collection of components. This node can have zero or more
 * children.
 */
public class Composite<DataT extends ICompElement> extends NamedMerlinObj implements ICompElement, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<Composite> PROP_TYPES = new PropertyDefs<>(Composite.class, List.of(),
			NamedMerlinObj.NAME);

	/**
	 * Members should be of type ICompElement, but are set deprecated because
	 * serialization uses the {@link #d_children} set. This set is maintained for
	 * backwards compatible reading.
	 */
	@Deprecated
	@SkipDep
	private Set<ICompElement> d_members;

	/**
	 * The members of this composite; written separately by writeObject.
	 */
	@SkipDep
	private transient Set<ICompElement> d_children;

	private transient @SkipDep Map<Object, Object> d_cachedProps = null;
	private @SkipDep transient Map<Integer, Set<Object>> d_cachedPropTypes;

	public Composite(String name)
	{
		super(name);
		d_children = new LinkedIdentityHashSet();
		d_cachedPropTypes = new HashMap<>(4);
	}

	protected boolean getSerializeMembersEnabled()
	{
		return true;
	}

	/**
	 * Restores members according to the stream's age and then rebuilds transient state, since the
	 * constructor does not run during deserialization.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		if (getSerializeMembersEnabled()) {
			// Streams at VER_0149 or later carry the member set as one extra object after the
			// default fields, in the order writeObject writes it.
			if (MerlinOIS.isSameOrLater(s, MerlinIO$Version.VER_0149)) {
				d_children = (Set<ICompElement>) s.readObject();
			} else {
				// Older streams hold the members in the deprecated field, so they are moved over
				// and the old reference is dropped.
				d_children = d_members;
				d_members = null;
			}
		} else {
			// With member serialization disabled no member object was written, so the group starts
			// empty.
			d_members = null;
			d_children = new LinkedIdentityHashSet();
		}

		// The transient type cache is null after deserialization; the property cache needs no
		// rebuild because getCachedProps creates it on demand.
		if (d_cachedPropTypes == null) {
			d_cachedPropTypes = new HashMap<>();
		}
	}

	/**
	 * Must stay in step with readObject: default fields first, then the member set only when
	 * getSerializeMembersEnabled is true.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();

		if (getSerializeMembersEnabled()) {
			s.writeObject(d_children);
		}
	}

	public void reset()
	{
		// The pause and resume bracket makes the clear and id regeneration reach listeners as one
		// update.
		pauseUpdates();
		clear();
		generateResultsIds();
		resumeUpdates();
	}

	protected void markPropsCacheDirty()
	{
		// A parent's cached values merge those of its children, so dropping this cache must
		// cascade up through every Composite ancestor.
		d_cachedProps = null;

		// Force any ancestors that may be containing properties from this node
		// to clear their cache
		final Object parent = getParent();
		if (parent instanceof Composite) {
			((Composite) parent).markPropsCacheDirty();
		}
	}

	private void markTypesCacheDirty()
	{
		d_cachedPropTypes.clear();

		// Force any ancestors that may be containing properties from this node
		// to clear their cache
		final Object parent = getParent();
		if (parent instanceof Composite) {
			((Composite) parent).markTypesCacheDirty();
		}
	}

	private Map<Object, Object> getCachedProps()
	{
		d_cachedProps = (d_cachedProps != null) ? d_cachedProps : new HashMap<Object, Object>();
		return d_cachedProps;
	}

	/**
	 * Sub-classes that cache properties can check if caching is allowed on
	 * particular properties. By default, all property cacheing is allowed.
	 *
	 * @param key
	 *            the property key
	 * @return true if the property may be cached
	 */
	protected boolean getCachingAllowed(final Object key)
	{
		return true;
	}

	/**
	 * Creates a new group element.
	 *
	 * @param name
	 *            the name of the new group
	 * @return the new group or null if groups can not be created
	 */
	public Composite<?> newGroup(final String name)
	{
		return new Composite<>(name);
	}

	public boolean canAddGroup()
	{
		// Builds and discards a group just to see whether newGroup returns null.
		return newGroup("") != null;
	}

	public String getNewGroupName()
	{
		return Intl.intl("Group Node");
	}

	@Override
	public void restoreFrom(Object restoreObj)
	{
		// Members are compared by set membership only, and removals run before additions. Members
		// kept in both stay where they are, and new ones are appended. The snapshot's order is
		// therefore not reproduced.
		final Composite<DataT> tmp = (Composite<DataT>) restoreObj;
		pauseUpdates();

		final List<ICompElement> toRemove = new ArrayList<>();
		final List<ICompElement> toAdd = new ArrayList<>();
		for (final ICompElement c1 : this.d_children) {
			if (!tmp.d_children.contains(c1)) {
				toRemove.add(c1);
			}
		}
		for (final ICompElement c1 : tmp.d_children) {
			if (!this.d_children.contains(c1)) {
				toAdd.add(c1);
			}
		}

		removeAll(toRemove);
		addAll(toAdd);

		resumeUpdates();
	}

	protected void restoreFromLoad(Composite<DataT> obj)
	{
		restoreFrom(obj);
	}

	public void loadFrom(Composite<DataT> obj)
	{
		pauseUpdates();
		restoreFromLoad(obj);
		setResultsId(obj.getResultsId());
		resumeUpdates();
	}

	@Override
	public Composite<DataT> getRestoreObj()
	{
		// The clone starts with no members, so the snapshot gets the current member elements
		// themselves, not copies of them.
		final Composite<DataT> obj = clone();
		obj.d_children.addAll(this.d_children);
		return obj;
	}

	@Override
	public Composite<DataT> clone()
	{
		// The shallow super.clone shares the member set with this group, so the clone needs its
		// own set before anything is added.
		final Composite<DataT> c = (Composite<DataT>) super.clone();
		c.d_children = new LinkedIdentityHashSet();
		c.d_cachedPropTypes = new HashMap<>(4);
		c.markPropsCacheDirty();
		c.markTypesCacheDirty();
		return c;
	}

	/**
	 * Gets a filter of the objects accepted by this group. By default,
	 * this method returns filter that accepts anything. Subclasses can
	 * override this behavior.
	 *
	 * @return the filter of accepted objects
	 */
	public Predicate<ICompElement> getFilter()
	{
		return Filters.acceptAll();
	}

	public void reorder(final Collection<? extends DataT> newList)
	{
		// newList must hold exactly the current members in a new order; this is checked only when
		// assertions are enabled.
		assert d_children.containsAll(newList) && d_children.size() == newList.size();
		d_children.clear();
		d_children.addAll(newList);
		changedEvt(MerlinData.CHILDREN_CHANGED);
	}

	/**
	 * Returns true if any of the elements are in this {@link Composite}.
	 *
	 * @param elements
	 *            the elements to look for
	 * @return true if at least one element is a direct member
	 */
	public boolean containsAny(Collection<? extends ICompElement> elements)
	{
		for (final ICompElement elem : elements) {
			if (d_children.contains(elem)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * index counts positions in the current member order and ranges from 0 to size. For members
	 * [a,b,c], inserting [x,y] at 1 gives [a,x,y,b,c].
	 */
	public void insert(Collection<? extends ICompElement> children, int index)
	{
		if (children.isEmpty()) {
			return;
		}

		// Check no nodes already exist in this collection
		assert !containsAny(children);

		// Append to end quickly as a special case
		if (index == d_children.size()) {
			// Appending through addAll also runs the acceptance check on each element, which the
			// shifting path below does not.
			addAll(children);
			return;
		}

		// Have to shift
		final List tmp = new ArrayList(d_children);
		tmp.addAll(index, children);
		d_children.clear();
		d_children.addAll(tmp);

		doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(children);
	}

	/**
	 * Each index is applied after the earlier insertions, so it refers to the list as already
	 * grown. For [a,b] with children [x,y] and indices [0,2] the result is [x,a,y,b]. Extra
	 * indices are ignored.
	 */
	public void insert(DataT[] children, int[] indices)
	{
		if (children.length == 0) {
			return;
		}

		assert !containsAny(Arrays.asList(children));
		assert children.length <= indices.length;

		final List tmp = new ArrayList(d_children);
		for (int i = 0; i < children.length; i++) {
			tmp.add(indices[i], children[i]);
		}

		d_children.clear();
		d_children.addAll(tmp);

		doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(children);
	}

	/**
	 * Returns the index of the specified object.
	 *
	 * @param data
	 *            the object to search for
	 * @return the index or -1 if the object is not found.
	 */
	public int indexOf(ICompElement data)
	{
		// Matches by identity, not equals.
		final var o = indexOf((Predicate<ICompElement>) e -> e == data);
		return (o == null) ? -1 : o.v2;
	}

	/**
	 * Returns the index and object pair of the first object in the specified
	 * class that matches the filter.
	 *
	 * @param clazz
	 *            the type of object to search for; can be an interface
	 * @param filter
	 *            the filter for objects to match
	 * @return the index and object pair or null if the object is not found.
	 */
	public <T extends ICompElement> Pair<T, Integer> indexOf(Class<T> clazz, Predicate<? super T> filter)
	{
		// The unchecked cast holds because the predicate only accepts elements that are instances
		// of clazz.
		return (Pair<T, Integer>) (Pair) indexOf(
				(Predicate<ICompElement>) e -> clazz.isInstance(e) && filter.test(clazz.cast(e)));
	}

	/**
	 * Returns the index and object pair of the first object that matches the
	 * filter.
	 *
	 * @param filter
	 *            the filter for objects to match
	 * @return the index and object pair or null if the object is not found.
	 */
	public Pair<ICompElement, Integer> indexOf(Predicate<? super ICompElement> filter)
	{
		int index = 0;
		for (final var data : d_children) {
			if (filter.test(data)) {
				return new Pair<>(data, index);
			}
			index++;
		}

		return null;
	}

	@Override
	public <T> void setProperty(final Object key, T val)
	{
		// NAME belongs to the group itself; every other key is written through to each direct
		// member.
		if (key == NAME) {
			setName((String) val);
		} else {
			pauseUpdates();
			setProperty(key, val, d_children);
			markPropsCacheDirty();
			changedEvt(key);
			resumeUpdates();
		}
	}

	public static <T> void setProperty(final Object key, T val, final Collection<? extends ICompElement> nodes)
	{
		for (final ICompElement node : nodes) {
			node.setProperty(key, val);
		}
	}

	@Override
	public Object getProperty(final Object key)
	{
		if (key == NAME) {
			return getName();
		}

		if (!getCachingAllowed(key)) {
			return getProperty(key, d_children);
		}

		final Map<Object, Object> cache = getCachedProps();
		// containsKey lets a cached null be returned without recomputing it.
		if (cache.containsKey(key)) {
			return cache.get(key);
		}

		final Object val = getProperty(key, d_children);
		cache.put(key, val);
		return val;
	}

	/**
	 * Merges the members' values. NOT_SUPPORTED members are skipped, and equal values collapse to
	 * one. Any NON_UNIFORM member, or a mismatch, gives NON_UNIFORM. Values 3, unsupported, 3 give
	 * 3, while 3 and 4 give NON_UNIFORM. An empty collection, or one where no member supports the
	 * key, gives NOT_SUPPORTED.
	 */
	public static Object getProperty(final Object key, final Collection<? extends ICompElement> nodes)
	{
		if (nodes.isEmpty()) {
			return NOT_SUPPORTED;
		}

		Object val = NOT_SUPPORTED;
		for (final ICompElement node : nodes) {
			final Object nodeVal = node.getProperty(key);

			if (nodeVal == NON_UNIFORM) {
				return NON_UNIFORM;
			}

			if (nodeVal == NOT_SUPPORTED) {
				continue;
			}

			if (val == NOT_SUPPORTED) {
				val = nodeVal;
			} else if (!Objects.equals(val, nodeVal)) {
				return NON_UNIFORM;
			}
		}

		return val;
	}

	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(final int flags)
	{
		// The group's own property types are returned directly and never cached.
		if (MerlinUtil.test(flags, 1)) {
			return PROP_TYPES.props();
		}

		// Cached per distinct flags value; the cache is cleared whenever members change.
		Set<Object> props = d_cachedPropTypes.get(flags);
		if (null == props) {
			props = getPropTypes(flags, d_children);

			final Set<Object> localProps = getPropTypes(1);
			if (!localProps.isEmpty()) {
				// Copied before adding so the set built from the members is not modified.
				props = new LinkedHashSet<>(props);
				props.addAll(localProps);
			}

			d_cachedPropTypes.put(flags, props);
		}

		return props;
	}

	public static Set<Object> getPropTypes(final int flags, final ICompElement... children)
	{
		return getPropTypes(flags, Arrays.asList(children));
	}

	/**
	 * With flag 2 the result is the intersection over members, plus the union of every sub-group's
	 * own types. Children {x,y} and {y,z} give {y} plus those group types. Otherwise the result is
	 * the union over all members.
	 */
	public static Set<Object> getPropTypes(final int flags, final Collection<? extends ICompElement> children)
	{
		if (MerlinUtil.test(flags, 2)) {
			if (children.isEmpty()) {
				return Collections.emptySet();
			}

			// Groups and other objects missing properties should always flatten
			// so they don't limit the results
			final Set<Object> result = new LinkedHashSet<>();
			for (final Composite g : theUtil.filter(children, Composite.class)) {
				final Set<Object> props = g.getPropTypes(1);
				result.addAll(props);
			}

			Set<Object> intersected = null;
			for (final ICompElement child : children) {
				if (child instanceof Composite) {
					// Empty sub-groups are skipped so they cannot empty the intersection.
					if (((Composite) child).getChildren().isEmpty()) {
						continue;
					}
				}

				if (intersected == null) {
					intersected = new LinkedHashSet<>(child.getPropTypes(flags));
				} else {
					intersected.retainAll(child.getPropTypes(flags));
				}

				if (intersected.isEmpty()) {
					// Once nothing is shared, the remaining members cannot add anything, so only
					// the sub-groups' own types are returned.
					return result;
				}
			}

			if (intersected == null) {
				return result;
			}

			intersected.addAll(result);
			return intersected;
		} else {
			final Set<Object> all = new LinkedHashSet<>();
			for (final ICompElement child : children) {
				all.addAll(child.getPropTypes(flags));
			}
			return all;
		}
	}

	public boolean contains(ICompElement child)
	{
		return d_children.contains(child);
	}

	/**
	 * If this Composite contains the child, either directly or indirectly via
	 * subnodes.
	 */
	public boolean containsDeep(ICompElement child)
	{
		if (d_children.contains(child)) {
			return true;
		}

		for (final Composite sub : getComposites()) {
			if (sub.containsDeep(child)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets the child elements.
	 *
	 * @return the objects in this composite
	 */
	public Collection<ICompElement> getMembers()
	{
		// Returns the live member set; changes made through it bypass events and cache
		// invalidation.
		return d_children;
	}

	/**
	 * Gets the child elements of a particular type.
	 *
	 * @param <T>
	 *            the member type
	 * @param clazz
	 *            the class of the members to return
	 * @return the members of the given type
	 */
	public <T> Collection<T> getMembers(final Class<T> clazz)
	{
		return theUtil.filter(d_children, clazz);
	}

	/**
	 * Gets the groups of this composite.
	 *
	 * @return a new list of the direct sub-groups
	 */
	public Collection<Composite<DataT>> getComposites()
	{
		// A copy, so callers may add or remove members while iterating it.
		return new ArrayList(getMembers(Composite.class));
	}

	/**
	 * Returns a flattened list of all of the members.
	 *
	 * @return a collection of objects
	 */
	public Collection<ICompElement> getDeepMembers()
	{
		return flatten();
	}

	public Collection<ICompElement> flatten()
	{
		return getDeepMembers(ICompElement.class);
	}

	/**
	 * Returns a flattened list of all of the members.
	 *
	 * @return a collection of objects
	 */
	public <T> Collection<T> getDeepMembers(Class<T> clazz)
	{
		return flatten(clazz);
	}

	public <T> Collection<T> flatten(final Class<T> clazz)
	{
		return MerlinUtil.flatten(d_children, clazz);
	}

	public <T> Collection<T> flatten(final Class<T> clazz, final Predicate<? super T> filter)
	{
		return MerlinUtil.flatten(d_children, clazz, filter);
	}

	/**
	 * Returns a flattened list of deep groups of this node.
	 */
	public Collection<Composite> getDeepNodes()
	{
		return getDeepMembers(Composite.class);
	}

	/**
	 * The domain is taken from the first item only; a null or empty collection gives null.
	 */
	public static MerlinData getDomain(final Collection<? extends ICompElement> items)
	{
		if (items == null) {
			return null;
		}

		final Iterator<? extends ICompElement> it = items.iterator();
		if (it.hasNext()) {
			return (MerlinData) it.next().getDomain();
		}

		return null;
	}

	public void clear()
	{
		pauseUpdates();
		// The members are copied before clearing so removeChildren still receives the removed
		// elements.
		final List<ICompElement> copy = new ArrayList<>(this.d_children);
		this.d_children.clear();
		doModify();
		super.removeChildren(copy);
		markPropsCacheDirty();
		markTypesCacheDirty();
		resumeUpdates();
	}

	public boolean isEmpty()
	{
		return d_children.isEmpty();
	}

	/**
	 * Removes empty descendants from this composite.
	 */
	public void prune()
	{
		pauseUpdates();

		// Iterate over a copy to avoid concurrent modification while removing
		final Collection<Composite> children = new ArrayList<>(getMembers(Composite.class));
		for (final Composite c : children) {
			// Sub-groups are pruned first, so a group left empty by its own pruning is removed
			// too.
			c.prune();
			if (c.isEmpty()) {
				remove(c);
			}
		}

		resumeUpdates();
	}

	@Override
	public boolean isComposite()
	{
		return true;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		return d_children;
	}

	public void add(ICompElement newMem)
	{
		// A rejected element is only logged and is still added.
		if (!getFilter().test(newMem)) {
			System.err.println("Adding non-accepted object to group: [group=" + getName() + "], [object="
					+ newMem.getName() + "]");
		}

		this.d_children.add(newMem);
		doModify();
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(new ICompElement[]{newMem});
	}

	public void addAll(Collection<? extends ICompElement> objs)
	{
		pauseUpdates();
		for (final ICompElement o : objs) {
			add(o);
		}
		resumeUpdates();
	}

	public boolean remove(ICompElement mem)
	{
		final boolean removed = this.d_children.remove(mem);
		// doModify runs even when the element was not a member.
		doModify();
		if (removed) {
			super.removeChild(mem);
			markPropsCacheDirty();
			markTypesCacheDirty();
		}
		return removed;
	}

	public boolean removeAll(Collection<? extends ICompElement> mems)
	{
		boolean removed = false;
		pauseUpdates();
		for (final ICompElement m : mems) {
			removed |= remove(m);
		}
		resumeUpdates();
		return removed;
	}

	/**
	 * Removes the child from this Composite, either directly or from one of
	 * its subnodes.
	 */
	public boolean removeDeep(ICompElement child)
	{
		if (d_children.contains(child)) {
			return remove(child);
		}

		for (final Composite sub : getComposites()) {
			if (sub.removeDeep(child)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Find the direct parent of an element. If the element is not contained,
	 * null will be returned.
	 *
	 * @param root
	 *            the composite to search from
	 * @param element
	 *            the element to look for
	 * @return the composite directly containing the element, or null
	 */
	public static <T extends ICompElement> Composite<T> findParent(final Composite<T> root, final T element)
	{
		// Breadth-first, so the shallowest composite containing the element is returned.
		final Deque<Composite<T>> parents = new ArrayDeque<>();

		parents.addFirst(root);
		while (!parents.isEmpty()) {
			final Composite<T> top = parents.removeFirst();

			if (top.contains(element)) {
				return top;
			}

			parents.addAll(top.getComposites());
		}

		return null;
	}

	/**
	 * Called when the members change. Does nothing by default.
	 */
	protected void doModify()
	{
	}
}
