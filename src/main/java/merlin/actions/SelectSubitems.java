/*
 * Menu action that replaces the selection with the deep members of the selected composites, as one
 * undoable step.
 */
package merlin.actions;

import static merlin.Intl.intl;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectSubitems extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectSubitems(), intl("Select Subitems"));

    public SelectSubitems() {
        SelectionObserver.add(this, Composite.class);
        update();
    }

    public void update(Events e) {
        update();
    }

    private void update() {
        // Enabling uses a deep check, while run below reads only the directly selected composites.
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(Composite.class));
    }

    public void run(MerlinApp app, MerlinData data) {
        try (MerlinData.WriteLock lock = data.lockWrite()) {
            Undo.begin(intl("Select Subitems"));

            Undo.insertUndoEntry_restoreSelection(data);

            Collection<Composite> comps = data.selection.getSelected(Composite.class);
            // Cleared first, so a composite stays selected only if it is a member of another
            // selected composite; members shared by several composites are passed to selectAll
            // once for each of them.
            data.selection.clear();
            for (Composite c : comps) {
                data.selection.selectAll(c.getDeepMembers());
            }

            Undo.end(data);
        }
    }
}
