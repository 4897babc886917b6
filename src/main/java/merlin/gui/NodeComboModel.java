package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataListener;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * A model for a group-style combo box. At the top level (0 depth), groups
 *  are not indented at all. At deeper levels, 16 pixels indentation is used.
 *  
 * Only the group style can be selected. The RootFinder class allows you to 
 *  specify the instance roots that should be used for displaying in the 
 *  combobox. 
 */
public class NodeComboModel<T extends IMerlinObj> extends DefaultComboBoxModel<Object> implements IEventObserver {
    private static final long serialVersionUID = 3524215406363426536L;
    
    public static interface RootFinder<T extends IMerlinObj> {
        /**
         * Indicates to the model which nodes are acceptable 
         *  roots in the comboboxmodel. Note that you
         *  must ensure that the type of nodes returned
         *  are applicable to the Class used to create
         *  the instance of this NodeComboModel.
         */
        public abstract Collection<? extends T> getRoots(MerlinData md);
        
        /**
         * Returns true if the model should include 
         *  roots in its selectable nodes.
         */
        public abstract boolean includeRoot();
        
        /**
         * Some nodes may not be selectable. The return
         *  value from this function is used to filter away
         *  items that should not be selectable. A return
         *  value of Predicates.alwaysTrue() is acceptable
         *  if all nodes are available.
         */
        public abstract Predicate<? super T> getFilter(MerlinData md);
    }
    
    private final MerlinData d_md;
    private final Class<T> d_type;
    private final RootFinder<T> d_rootFinder;
    
    public NodeComboModel(MerlinData md, Class<T> type, RootFinder<T> rootFinder) {
        d_md = md;
        d_type = type;
        d_rootFinder = rootFinder;
        
        // Registered before the first build so later data changes trigger a rebuild.
        d_md.getEvents().addObserver(this);
        regen();
    }
    
    public MerlinData getData() {
        return d_md;
    }
    
    @Override
    public void update(Events e) {
        // Any change to objects of the model's type rebuilds, unless it only touched selection or
        // visibility. One rebuild covers all channels, hence the early return.
        for (EventChannel chan : e.getAffectedChannels(d_type)) {
            // if the group changed isn't just cause we updated visibility / selection, refresh
            if (!chan.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, 
                                            MerlinData.VISIBILITY)) {
                regen();
                return;
            }
        }
    }
    
    /**
     * Rebuilds the whole list from the roots, then restores the previous selection when it is
     * still present.
     */
    private void regen() {
        // remember what the current selection is
        T oldSelection = getSelectedNode();
        // clear the combo box so we can re-scan the group list
        removeAllElements();
        
        // detach the listeners while filling, so that each insert doesn't fire
        // its own event; a single interval event is fired afterwards
        ListDataListener lsts[] = getListDataListeners();
        for (ListDataListener l : lsts) {
            removeListDataListener(l);
        }
        
        Collection<?> items = getObjects();
        for (Object o : items) {
            insertElementAt(o, getSize());
        }
        
        for (ListDataListener l : lsts) {
            addListDataListener(l);
        }
        
        if (!items.isEmpty()) {
            fireIntervalAdded(this, 0, items.size()-1);
        }
        
        // try and restore our old selection
        CompositeItem<T> item = itemFromComposite(oldSelection);
        // Matching is by identity. If the old node was removed or filtered out, the first item is
        // taken instead. An empty list gives null, which setSelectedItem ignores, so the selection
        // stays cleared.
        if (item == null) {
            // couldn't restore selection, so just take the first composite
            item = getFirstCompositeItem();
        }
        
        // set the current selection
        setSelectedItem(item);
    }
    
    /**
     * Generates the object list from the roots given by the
     *  root finder, either including the roots themselves
     *  or starting at their children.
     */
    protected Collection<?> getObjects() {
        // generate our filter
        Predicate<? super T> filter = d_rootFinder.getFilter(d_md);
        
        // set up our list
        ArrayList<Object> dst = new ArrayList<Object>();
        
        // iterate roots
        if (d_rootFinder.includeRoot()) {
            // Roots are listed at depth 0 here; otherwise their children start at depth 0 and the
            // roots are left out.
            for (IMerlinObj obj : d_rootFinder.getRoots(d_md)) {
                buildGroupList(dst, filter, obj, 0);
            }
        }
        else {
            for (IMerlinObj obj : d_rootFinder.getRoots(d_md)) {
                for (IMerlinObj child : obj.getChildren()) {
                    buildGroupList(dst, filter, child, 0);
                }
            }
        }
        
        return dst;
    }
    
    /**
     * Adds nodes depth-first with each parent before its children. A node of the wrong type or
     * failing the filter is skipped with its whole subtree, even if descendants would pass.
     */
    private void buildGroupList(Collection<Object> dst, Predicate<? super T> filter, IMerlinObj obj, int depth) {
        // ignore it if not the right type
        if (!d_type.isInstance(obj)) {
            return;
        }
        
        // cast it
        T instance = d_type.cast(obj);
        
        // make sure it passes the filter
        if (!filter.test(instance)) {
            return;
        }
        
        // add it
        dst.add(new CompositeItem<T>(instance, depth));
        
        // add its children (if any)
        for (IMerlinObj child : instance.getChildren()) {
            buildGroupList(dst, filter, child, depth+1);
        }
    }
    
    public void setSelectedNode(T node) {
        CompositeItem<T> item = itemFromComposite(node);
        
        if (item != null) {
            // An unknown node leaves the current selection as it was.
            setSelectedItem(item);
        }
    }
    
    public T getSelectedNode() {
        @SuppressWarnings("unchecked")
        CompositeItem<T> item = (CompositeItem<T>)getSelectedItem();
        return (item != null) ? item.composite : null;
    }
    
    @Override
    public void setSelectedItem(Object anObject) {
        // we must only select a group... 
        if (!(anObject instanceof CompositeItem)) {
            // Non-items, null included, are ignored, so the selection cannot be cleared or set to
            // a bare object this way.
            return;
        }
        
        super.setSelectedItem(anObject);
    }
    
   private CompositeItem<T> getFirstCompositeItem() {
        for (int i=0;i<getSize();i++) {
            Object o = getElementAt(i);
            if (o instanceof CompositeItem) {
                @SuppressWarnings("unchecked")
                CompositeItem<T> cast = (CompositeItem<T>)o;
                return cast;
            }
        }
        
        return null;
    }
    
    private CompositeItem<T> itemFromComposite(T composite) {
        for (int i=0;i<getSize();i++) {
            Object o = getElementAt(i);
            if (o instanceof CompositeItem) {
                CompositeItem<?> item = (CompositeItem<?>)o;
                // Reference comparison: an equal but distinct object does not match.
                if (item.composite == composite) {
                    @SuppressWarnings("unchecked")
                    CompositeItem<T> sameItem = (CompositeItem<T>)item;
                    return sameItem;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Pairs a node with its tree depth, which the renderer uses for indentation.
     */
    public static class CompositeItem<T extends IMerlinObj> {
        public T composite;
        public int depth;
        
        public CompositeItem(T _composite, int _depth) {
            composite = _composite;
            depth = _depth;
        }
    }
}
