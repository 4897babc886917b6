/*
 * Wraps a caller's listener as the New... action of a ManagerDlg, forwarding the event only once
 * preSave has resolved unsaved edits.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

import merlin.Intl;

public class ManagerDlg$NewAction extends AbstractAction {

    private static final long serialVersionUID = -3567948025907869533L;
    private final ActionListener d_listener;
    final ManagerDlg dialog;

    public ManagerDlg$NewAction(ManagerDlg dialog, ActionListener l) {
        super(Intl.intl("New..."));
        this.dialog = dialog;
        d_listener = l;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // False means the user cancelled or validation failed, so nothing is created.
        if (dialog.preSave())
            d_listener.actionPerformed(e);
    }
}
