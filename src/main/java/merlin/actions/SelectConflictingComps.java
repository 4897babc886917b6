/*
 * Menu action that replaces the selection with the components that the selected components
 * conflict with. It listens to all data events and recomputes its enabled state when called with
 * null or when an IEgressComp event reports a modification.
 */
package merlin.actions;

import static merlin.Intl.intl;

import java.util.Collection;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class SelectConflictingComps extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectConflictingComps(), intl("Select Conflicting Components"));

    public SelectConflictingComps() {
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        update(null);
    }

    /**
     * Keeps components whose conflict list is non-empty; the enabled check and run both use it, so
     * they agree on which components count.
     */
    public static Predicate<IEgressComp> getFilter() {
        return new Predicate<IEgressComp>() {
            public boolean test(IEgressComp c) {return !c.getConflicts().isEmpty();}
        };
    }

    public void update(Events e) {
        if (e == null) {
            updateEnabled();
            return;
        }
        if (e.getEvents(IEgressComp.class).isModified()) updateEnabled();
    }

    protected void updateEnabled() {
        setEnabled(!theUtil.filter(MerlinApp.getApp().getData().selection.getDeepSelected(IEgressComp.class), getFilter()).isEmpty());
    }

    public void run(MerlinApp app, MerlinData data) {
        try (MerlinData.WriteLock lock = data.lockWrite()) {
            Undo.begin(intl("Select Conflicting Components"));
            Undo.insertUndoEntry_restoreSelection(data);

            Collection<IEgressComp> comps = theUtil.filter(
                    MerlinApp.getApp().getData().selection.getDeepSelected(IEgressComp.class),
                    getFilter()
            );
            // The selection is cleared before conflict partners are added, so a selected component
            // stays selected only if it is itself a partner. Example: A conflicts with B and C,
            // and D has none; selecting A and D leaves B and C selected.
            data.selection.clear();
            for (IEgressComp c : comps) {
                for (Pair<IEgressComp, ?> p : c.getConflicts()) {
                    data.selection.select(p.v1);
                }
            }

            Undo.end(data);
        }
    }
}
