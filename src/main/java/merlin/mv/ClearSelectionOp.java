/*
 * Undoable operation that empties the model selection under the data write lock and records the
 * old selection so that undo restores it.
 */
package merlin.mv;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Undo;
import merlin.data.MerlinData;

/**
 * Clear Selection operation
 */
class ClearSelectionOp extends AMerlinOp {
    @Override 
    public void run(final MerlinApp app, final MerlinData data) {
        try(final MerlinData.WriteLock l = data.lockWrite()) {

            // An empty selection records no undo entry.
            if(!data.selection.isEmpty()) {
                Undo.begin(Intl.intl("Clear Selection"));
                // The restore entry is taken before clear() so it still holds the old selection.
                Undo.insertUndoEntry_restoreSelection(data);

                data.selection.clear();
                Undo.end(data);
            }
        }
    }
}
