/*
 * Read-only Integer property whose value is the occupant count computed by the enclosing count
 * section. Writes are ignored, and no objects are filtered out.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * Read-only property reporting the number of occupants in the selection.
 */
class SelectionEditorPanel$OccCountSect$1 implements CompElementActions.IObjectProp<ICompElement, Integer> {

    @Override
    public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
        return objs;
    }

    @Override
    public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
        // Delegates to numEgressAgents, so composites and occupant sources inside the selection
        // are counted too.
        return outer.numEgressAgents(objs);
    }

    /**
     * Writes are discarded; the count field that shows this property is not editable.
     */
    @Override
    public void set(MerlinData md, Collection<? extends ICompElement> objs, Integer val) {
    }

    final SelectionEditorPanel$OccCountSect outer;

    SelectionEditorPanel$OccCountSect$1(SelectionEditorPanel$OccCountSect outer) {
        this.outer = outer;
    }
}
