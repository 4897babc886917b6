/*
 * Deletes the selected record of a ManagerDlg after a yes/no prompt, then rebuilds the list and
 * keeps a sensible selection. The selected index and element are captured when the action fires,
 * and the work runs later as a MerlinOpImpl through UIHook.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Collections;

import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.actions.Delete;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.data.ICompElement;

import thunderheadeng.gui.guiAction;

public class ManagerDlg$DeleteAction extends guiAction {
    private static final long serialVersionUID = 719780049719631796L;

    final ManagerDlg dialog;

    public ManagerDlg$DeleteAction(ManagerDlg dialog) {
        super(Intl.intl("Delete..."));
        this.dialog = dialog;

        // ManagerDlg.init reads KEY, then KEY1, KEY2 and so on until one is null, binding each to
        // the list's input map, so both Delete and Backspace trigger this action.
        putValue(ManagerDlg.KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
        putValue(ManagerDlg.KEY + 1, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, true));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final int tix = dialog.getList().getSelectedIx();
        final ICompElement tr = dialog.getList().getItem(tix);

        MerlinOpImpl op = new MerlinOpImpl((app, data) -> {
            if (tr != null) {

                String msg = MessageFormat.format(Intl.intl("Permanently delete {0}"), dialog.d_mgr.describe(tr));

                if (MessagePrompter.promptUserYesNo(dialog, msg)) {
                    dialog.getList().removeListener(dialog);
                    Delete.uiDelete(app, data, Collections.singleton(tr), true);
                    dialog.updateActions();
                    dialog.getList().addListener(dialog);

                    // Resetting to -1 makes the dialog's valueChanged treat the next selection as
                    // new, so it loads the editor without asking to save the deleted record.
                    dialog.d_edix = -1;//No edit
                    dialog.getList().updateModelView(dialog.d_mgr);

                    final int max = dialog.d_mgr.size() - 1;

                    if (max > -1) {
                        // The old index is kept where possible so the next record moves up into
                        // place: with 5 records, deleting index 4 leaves max 3 and selects 3,
                        // while deleting index 1 selects 1.
                        int selix = tix;
                        if (max < tix)
                            selix = max;

                        dialog.getList().select(selix);
                    } else
                        dialog.getList().select(-1); //this does the panel refresh for nothing selected
                }
            }
        });

        UIHook.run(dialog, "ManagerDlg.DeleteAction.actionPerformed", op, 0);
    }
}
