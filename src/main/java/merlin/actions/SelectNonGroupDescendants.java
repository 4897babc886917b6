/*
 * Menu action that replaces the selection with the result of MerlinUtil.flattenComposites over the
 * selected composite elements, as one undoable step. It is enabled only while a Composite is in
 * the selection.
 */
package merlin.actions;

import static merlin.Intl.intl;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectNonGroupDescendants extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectNonGroupDescendants(), intl("Select Non-Group Descendants"));

    public SelectNonGroupDescendants() {
        SelectionObserver.add(this, Composite.class);
        update();
    }

    public void update(Events e) {
        update();
    }

    /**
     * Uses contains on the direct selection, not a deep check.
     */
    public void update() {
        setEnabled(MerlinApp.getApp().getData().selection.contains(Composite.class));
    }

    public void run(MerlinApp app, MerlinData data) {
        try (MerlinData.WriteLock lock = data.lockWrite()) {
            Undo.begin(intl("Select Non-Group Descendants"));

            Undo.insertUndoEntry_restoreSelection(data);

            //Select recursive children of selected objects
            Collection<ICompElement> children = MerlinUtil.flattenComposites(data.selection.getSelected(ICompElement.class));
            // Clearing first makes the flattened elements replace the selection rather than join
            // it.
            data.selection.clear();
            data.selection.selectAll(children);

            Undo.end(data);
        }
    }
}
