/*
 * Changes the model selection to one named object as a single undoable step. A button press goes
 * through UIHook, which calls run with the app and data.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INamed;
import merlin.data.MerlinData;

class SelectionEditorPanel$SelectNamedPropConnection$SelectNamedAction extends AMerlinOp implements ActionListener {
    public SelectionEditorPanel$SelectNamedPropConnection$SelectNamedAction(INamed toSel) {
        d_named = toSel;
    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        UIHook.run(UIHook.getComponent(ae), "SelectNamedAction", this, 0);
    }
    
    @Override
    public void run(MerlinApp ma, MerlinData data) {
        // The write lock is held for the whole step. Saving the old selection before set() lets
        // undo bring it back, and Undo.begin/end make it one undo entry named "Select Object".
        try (MerlinData.WriteLock l = data.lockWrite()) {
            Undo.begin(Intl.intl("Select Object"));
            Undo.insertUndoEntry_restoreSelection(data);
            data.selection.set(d_named);
            Undo.end(data);
        }
    }
    
    private INamed d_named;
}// SelectNamedAction
