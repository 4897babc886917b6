/*
 * Adapts MerlinData to a Swing tree model whose root is the data object itself, with children and
 * leaf status taken from each object's entry point (Util.getEP). Child lists are cached per parent
 * in SortCache objects, built on first use and dropped when update() sees child-added,
 * child-removed or children-changed events. update() then turns the data's event log into insert,
 * structure-changed and nodes-changed events for the registered listeners. Drops and in-place
 * renames both write to the data through UIHook under the data's write lock, with a drop wrapped
 * in an undo step named "Reorder".
 */
package merlin.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.ChangeGroupAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Hierarchy;

import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

public class Model implements IDnDTreeModel {
	
	private final MerlinData d_data;
	private final List<TreeModelListener> d_listeners;
	/**
	 * Only setDragging changes this; SelectionHandler reads it through isDragging to ignore
	 * selection changes during a drag.
	 */
	private boolean d_dragging;

	/**
	 * Keys are compared by identity. An entry holds a parent's children as read when first
	 * requested and is kept until one of the invalidate methods removes it.
	 */
	private Map<Object/*parent*/, SortCache<Object>/*ordered children*/> d_ixCacheMap;

	public Model(final MerlinData data) {
		d_data = data;
		d_listeners = new ArrayList<TreeModelListener>();
		d_dragging = false;
		d_ixCacheMap = new IdentityHashMap<>();
	}
	
	@Override public void addTreeModelListener(final TreeModelListener listener) {
		d_listeners.add(listener);
	}

	@Override public void removeTreeModelListener(final TreeModelListener listener) {
		d_listeners.remove(listener);
	}

	/*
	 * Model
	 */
	
	@Override public Object getRoot() {
		return d_data;
	}
	
	/*
	 * IDnDTreeModel
	 */
	
	@Override public IDragPacket preparePacket(final List<? extends TreePath> paths) {
		return new DragPacket(d_data, paths);
	}

	@Override public boolean isLeafDroppable(final Object dstPathEnd) {
		// Only Composite objects accept drops, even when they are shown as leaves.
		return dstPathEnd instanceof Composite<?>;
	}
	
	@Override public boolean canDrop(final IDragPacket packet, final Object dstPathEnd) {
		try {
			// A target is accepted only if it was among the groups computed when the packet was
			// built; any exception here is printed and the drop is refused.
			return ((DragPacket)packet).d_validChangeGroups.contains(dstPathEnd);
		}
		catch( final Exception ex ) {
			ex.printStackTrace();
		}
		return false;
	}
	
	@Override public void drop(final IDragPacket packet_, final Object dstPathEnd, final int position) {
		final DragPacket pkt = (DragPacket)packet_;
		
		// The move runs through UIHook and sits between Undo.begin and Undo.end inside the write
		// lock.
		UIHook.run(null, "merlin.treeview.Model.drop", new AMerlinOp() {
			@Override public void run(final MerlinApp app, final MerlinData data) {
				try( MerlinData.WriteLock wl = data.lockWrite() ) {
					Undo.begin(Intl.intl("Reorder"));
					ChangeGroupAction.move(data, pkt.d_objs, (Composite<?>)dstPathEnd, position);
					Undo.end(data);
				}
			}
		}, 0);
	}

	@Override public void drop(final IDragPacket packet_, final Object dstPathEnd) {
		// Without a position the objects go to index 0 of the target.
		drop(packet_, dstPathEnd, 0);
	}
	
	@Override public boolean isDragging() {
		return d_dragging;
	}
	
	public void setDragging(final boolean value) {
		d_dragging = value;
	}
	
	/*
	 * Cache
	 */
	
	private void invalidateAllChildCaches() {
		d_ixCacheMap.clear();
	}

	private void invalidateChildCaches(final Object ... objs) {
		invalidateChildCaches(Arrays.asList(objs));
	}
	
	private void invalidateChildCaches(final Collection<?> objs) {
		for( final Object parent : objs )
			d_ixCacheMap.remove(parent);
	}

	private SortCache<Object> getChildCache(final Object parent) {
		// Built lazily from the entry point's children; an object without an entry point gets an
		// empty cache, so its child count is 0.
		return d_ixCacheMap.computeIfAbsent(parent, p -> new SortCache<Object>(getChildren(p)));
	}
	
	/*
	 * TreeModel
	 */
	
	@Override public boolean isLeaf(final Object obj) {
		final TVEntryPoint ep = Util.getEP(obj);
		// Objects without an entry point are shown as leaves.
		return ep == null || ep.isLeaf(d_data, (IMerlinObj)obj);
	}

	@Override public int getChildCount(final Object parent) {
		final SortCache<Object> cache = getChildCache(parent);
		if( cache == null ) {
			return 0;
		}
		return cache.size();
	}

	@Override public Object getChild(final Object parent, final int ix) {
		final SortCache<Object> cache = getChildCache(parent);
		assert( cache != null );
		// The index is into the cached order, so it stays consistent with getIndexOfChild until
		// this parent's cache is dropped.
		return cache.get(ix);
	}

	@Override public int getIndexOfChild(final Object parent, final Object obj) {
		final SortCache<Object> cache = getChildCache(parent);;
		assert( cache != null );
		return cache.indexOf(obj);
	}

	@Override public void valueForPathChanged(final TreePath path, final Object newValue) {
		
		UIHook.run(null, "merlin.treeview.Model.valueForPathChanged", new AMerlinOp() {
			@Override public void run(final MerlinApp app, final MerlinData data) {
				try( MerlinData.WriteLock wl = data.lockWrite() ) {
					
					final Object oldObj = path.getLastPathComponent();
					
					final TVEntryPoint ep = Util.getEP(oldObj);
					if( ep == null ) {
						return;
					}
					
					// Surrounding whitespace is removed before the empty check, so a name made
					// only of spaces is rejected like an empty one.
					final String name = ((String)newValue).trim();
					
					if( name.length() == 0 ) {
						// don't allow a blank name
						return;
					}
					
					ep.setName(data, (IMerlinObj)oldObj, name);
					
				}
			}
		}, 0);
		
	}
	
	/*
	 * Events
	 */

	protected void fireTreeStructureChanged(final TreeModelEvent evt) {
		for( final TreeModelListener l : d_listeners ) {
			l.treeStructureChanged(evt);
		}
	}
	protected void fireTreeNodesChanged(final TreeModelEvent evt) {
		for( final TreeModelListener l : d_listeners ) {
			l.treeNodesChanged(evt);
		}
	}
	protected void fireTreeNodesInserted(final TreeModelEvent evt) {
		for( final TreeModelListener l : d_listeners ) {
			l.treeNodesInserted(evt);
		}
	}
	protected void fireTreeNodesRemoved(final TreeModelEvent evt) {
		for( final TreeModelListener l : d_listeners ) {
			l.treeNodesRemoved(evt);
		}
	}

	/*
	 * Event (Utility)
	 */

	private Function<Object, Object> getParentMapper() {
		// Parents come from each object's entry point; an object without one maps to null, meaning
		// no parent.
		return o -> {
			final TVEntryPoint ep = Util.getEP(o);
			return ep == null ? null : ep.getParent(d_data, o);
		};
	}

	public TreePath getPath(final Object obj) {
		final Object[] path = Hierarchy.getPath(obj, getParentMapper());
		return new TreePath(path);
	}

	public TreePath[] getPaths(final Collection<?> objs) {
		final TreePath[] paths = new TreePath[objs.size()];
		int i = 0;
		for( final Object obj : objs ) {
			// One path per object, in the iteration order of objs.
			paths[i++] = getPath(obj);
		}
		return paths;
	}
	
	/*
	 * Data model events
	 */
	
	public void update(final Events eventLog) {
		
		/*
		 *   structure-changed = changed[children-changed, child-removed]
		 *   inserted = added + changed[parent-changed]
		 *   nodes-changed = changed, except selection-changed and parent-changed
		 */
		
		// drop the cached children of objects whose children changed
		for( final EventChannel channel : eventLog.getAffectedChannels(IMerlinObj.class) ) {
			// Caches must be dropped before any event is built, because the index lookups below
			// read children through getChildCache and would otherwise see the old lists.
			invalidateChildCaches(channel.getChangedObjs(MerlinData.CHILD_ADDED, MerlinData.CHILD_REMOVED, MerlinData.CHILDREN_CHANGED));
		}
		
		Set<Object> updates = new LinkedIdentityHashSet<Object>();
		Set<IMerlinObj> inserts = new LinkedIdentityHashSet<IMerlinObj>();
		Set<Object> generals = new LinkedIdentityHashSet<Object>();
		for( final EventChannel channel : eventLog.getAffectedChannels(IMerlinObj.class) ) {
			// Parents that lost or reordered children are refreshed with one structure-changed
			// event on the parent instead of per-child events.
			updates.addAll(channel.getChangedObjs(MerlinData.CHILDREN_CHANGED, MerlinData.CHILD_REMOVED));
			inserts.addAll((Collection) channel.getAddedObjs());
			// An object whose parent changed is reported as an insertion under its new parent.
			inserts.addAll((Collection) channel.getChangedObjs(MerlinData.PARENT_CHANGED));
			// Every other change except selection and parent changes becomes a nodes-changed
			// event.
			generals.addAll(channel.getChangedNotOfType(MerlinData.SELECTION_CHANGED, MerlinData.PARENT_CHANGED));
		}

		// prune updates (children) that have an ancestor in the updates (children)
		Iterator<Object> iter = updates.iterator();
		// Example: if object A and its grandchild C are both in updates, walking up from C through
		// d_data.hierarchy reaches A, so C is removed; the structure change at A already covers
		// C's subtree.
		while( iter.hasNext() ) {
			Object o = iter.next();
			while( o != null ) {
				o = d_data.hierarchy.getParent(o);
				if( o!= null && updates.contains(o) ) {
					iter.remove();
					break;
				}
			}
		}
		
		// prune inserts to highest parent only
		// (since there could be inserts of parent containing children inserts)
		inserts = pruneToHighestParents(inserts);
		
		// add inserted events
		for( final TreeModelEvent evt : toInsertionTreeEvents(inserts) ) {
			fireTreeNodesInserted(evt);
		}
		
		// add update events
		for( final Object obj : updates ) {
			final TreePath path = getPath(obj);
			if( path == null ) {
				continue;
			}
			fireTreeStructureChanged(new TreeModelEvent(this, path));
		}

		// add general events
		for( final TreeModelEvent evt : toGeneralTreeEvents(generals, true) ) {
			fireTreeNodesChanged(evt);
		}
		
	}

	/*
	 * Event (Utility)
	 */

	public void fireDecorationChanged(Collection<?> objs) {
		// false: objects not found among their parent's children are skipped without an assertion.
		for( final TreeModelEvent evt : toGeneralTreeEvents(objs, false) ) {
			fireTreeNodesChanged(evt);
		}
	}
	
	/*
	 * Generic event handling
	 */
	
	/**
	 * Removes any objects with parents in the set (return a subset)
	 * Objects with no parent (root) are kept.
	 */
	private Set<IMerlinObj> pruneToHighestParents(final Set<IMerlinObj> objs) {
		final Set<IMerlinObj> pruned = new LinkedIdentityHashSet<IMerlinObj>(objs.size());
		for( final IMerlinObj o : objs )
			if( ! objs.contains(getParent(o)) )
				pruned.add(o);
		return pruned;
	}

	private Set<Object> getParents(final Collection<?> objs) {
		return Hierarchy.getParents(objs, getParentMapper());
	}
	
	/**
	 * Create tree events for changed objects, grouped by parent.
	 */
	private <E> List<TreeModelEvent> toGeneralTreeEvents(final Collection<E> objs, final boolean mustFindInTree) {
		return toGeneralTreeEvents(getParentChildMap(objs), mustFindInTree);
	}
	
	/**
	 * Create tree events for any update event
	 * Also sets the child-index for the update event
	 * i.e. produces one event per parent with its set of changed children
	 */
 	private <E> List<TreeModelEvent> toGeneralTreeEvents(final Map<?, Set<E>> parentMap, final boolean mustFindInTree) {
		
		final List<TreeModelEvent> evts = new ArrayList<TreeModelEvent>(parentMap.size());
		
		outer:
		for( final Map.Entry<?, Set<E>> parentChildren : parentMap.entrySet() ) {
			
			final Object parent = parentChildren.getKey();
			final Set<E> children = parentChildren.getValue();
			final TreePath path = getPath(parent);

			// Sized for every child and trimmed below when some are not found.
			int[] indices = new int[children.size()];
			Object[] children_ = new Object[children.size()];
			int i = 0;
			
			for( final Object o : children ) {

				// the object may not be among the parent's children in the tree
				final int index = getIndexOfChild(parent, o);
				// A negative index means the object is not in the parent's cached child list.
				if( index >= 0 ) {
					indices[i] = index;
					children_[i] = o;
					i++;
				}
				else {
					// an error only when every object is expected to be in the tree
					if( mustFindInTree ) {
						assert( false ) : String.format("tree event for object that is not in the tree, check a getChildren() method: parent=%s, child=%s", parent, o);
					}
				}

			}

			// some objects may have been skipped
			// (they were not found in the tree)
			if( i == 0 ) {
				// A parent with no found children yields no event at all.
				continue outer;
			}
			// Example: three changed children with one not found gives i = 2, so both arrays are
			// cut to length 2 and indices stay paired with their children.
			if( i < children.size() ) {
				indices = Arrays.copyOf(indices, i);
				children_ = Arrays.copyOf(children_, i);
			}

			final TreeModelEvent evt = new TreeModelEvent(this, path, indices, children_);
			evts.add(evt);
			
		}
		return evts;
	}

	/**
	 * Create tree events for inserting objects
	 */
	private <C, E> List<TreeModelEvent> toInsertionTreeEvents(final Set<E> objs) {
		return toAddRemoveTreeEvents(getParentChildMap(objs), true);
	}

	/**
	 * Create tree events for removing objects
	 */
	private <C, E> List<TreeModelEvent> toRemovalTreeEvents(final Set<E> objs) {
		return toAddRemoveTreeEvents(getParentChildMap(objs), false);
	}

	/**
	 * Create tree events for inserting (ascending indices) or removing (descending indices)
	 * objects that are children of the parents
	 */
	private <E> List<TreeModelEvent> toAddRemoveTreeEvents(final Map<?, Set<E>> parentMap, final boolean forInsertion) {
		
		final List<TreeModelEvent> evts = new ArrayList<TreeModelEvent>(parentMap.size());
		
		for( final Map.Entry<?, Set<E>> parentChildren : parentMap.entrySet() ) {
			
			final Object parent = parentChildren.getKey();
			final Set<E> children = parentChildren.getValue();
			final TreePath path = getPath(parent);

			// A TreeMap orders the children by index; insertions keep ascending order and removals
			// switch to descending through descendingMap.
			NavigableMap<Integer, Object> ixObjmap = new TreeMap<Integer, Object>();
			for( final Object o : children ) {
				final int index = getIndexOfChild(parent, o);
				// Inserted objects should already be in the refreshed cache; a missing one trips
				// the assertion and is otherwise left out of the event.
				assert( index != -1 );
				if( index != -1 ) {
					ixObjmap.put(index, o);
				}
			}

			if( ! forInsertion ) {
				ixObjmap = ixObjmap.descendingMap();
			}
			// Keys and values come from the same map, so indices[k] always belongs to
			// children_[k].
			int[] indices = theUtil.toIntArray(ixObjmap.keySet());
			Object[] children_ = ixObjmap.values().toArray();
			
			final TreeModelEvent evt = new TreeModelEvent(this, path, indices, children_);
			evts.add(evt);
		
		}
		
		return evts;
	}
	
	/*
	 * Hierarchy
	 */
	
	private Object getParent(final Object o) {
		// Goes through the entry points, unlike the ancestor pruning in update(), which walks
		// d_data.hierarchy.
		return getParentMapper().apply(o);
	}

	/**
	 * Gets the children from the object's entry point, or an empty list if it has none.
	 */
	private Collection<?> getChildren(final Object parent) {
		final TVEntryPoint ep = Util.getEP(parent);
		return ep == null ? Collections.EMPTY_LIST : ep.getChildren(d_data, parent);
	}

	/**
	 * Create a map<parent, children-set>.
	 * The children in each set are immediate (i.e. getParent(child) == parent)
	 * Objects without a parent are left out.
	 */
	private <E> Map<Object, Set<E>> getParentChildMap(final Collection<E> objs) {
		// Example: objects x, y, z whose parents are P, Q, P give P mapped to {x, z} and Q mapped
		// to {y}.
		final Map<Object, Set<E>> parentChildren = new LinkedIdentityHashMap<>();
		for( final Object o : objs ) {
			final Object parent = getParent(o);
			if( parent == null ) {
				continue;
			}
			Set<E> children = parentChildren.get(parent);
			if( children == null ) {
				children = new LinkedIdentityHashSet<E>();
				parentChildren.put(parent, children);
			}
			children.add((E)o);
		}
		return parentChildren;
	}
	
}
