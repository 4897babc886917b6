/*
 * Menu action that replaces the selection with what ShowReferencingObjects.getReferencing returns
 * for the data, as one undoable step. It is enabled while any IMerlinObj is deep-selected.
 */
package merlin.actions;

import static merlin.Intl.intl;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectReferencing extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectReferencing(), intl("Select Referencing Objects"));

    public SelectReferencing() {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    public void update(Events e) {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IMerlinObj.class));
    }

    public void run(MerlinApp app, MerlinData data) {
        try (MerlinData.WriteLock lock = data.lockWrite()) {
            Undo.begin(intl("Select Referencing Objects"));
            Undo.insertUndoEntry_restoreSelection(data);

            // The lookup runs before set, so it sees the selection as it was when the action
            // started.
            data.selection.set(ShowReferencingObjects.getReferencing(data));

            Undo.end(data);
        }
    }
}
