package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;

/**
 * Adapts one floor-sort option to the element property interface used by the editor connections.
 * get and set ignore the elements and work on the model's single floorSortOptions object, so the
 * value shown is the same whatever is selected.
 */
class SelectionEditorPanel$FloorSortPnl$FloorProp<ValT> implements CompElementActions.IObjectProp<ICompElement, ValT> {
    
    private final FloorSort.Prop<ValT> d_floorProp;

    public SelectionEditorPanel$FloorSortPnl$FloorProp(FloorSort.Prop<ValT> floorProp) {
        d_floorProp = floorProp;
    }
    
    /* (non-Javadoc)
     * @see merlin.actions.CompElementActions.IGenericProp#filterObjs(java.util.Collection)
     */
    @Override
    public Collection<? extends ICompElement> filterObjs(
        Collection<? extends ICompElement> objs)
    {
        // No element is filtered out, since the option does not depend on the selection.
        return objs;
    }

    /* (non-Javadoc)
     * @see merlin.actions.CompElementActions.IGenericProp#get(merlin.data.MerlinData, java.util.Collection)
     */
    @Override
    public Object get(MerlinData data, Collection<? extends ICompElement> objs) {
        return data.floorSortOptions.get(d_floorProp);
    }

    /* (non-Javadoc)
     * @see merlin.actions.CompElementActions.IGenericProp#set(merlin.data.MerlinData, java.util.Collection, java.lang.Object)
     */
    @Override
    public void set(MerlinData data, Collection<? extends ICompElement> objs, ValT val)
    {
        Undo.begin(Intl.intl("Set Property")); //$NON-NLS-1$
        // A restore entry for the whole options object is recorded before the change, so undo
        // reverts it to its prior state.
        Undo.insertUndoEntry_restore(data, data.floorSortOptions);
        data.floorSortOptions.set(d_floorProp, val);
        Undo.end(data);
    }
}
