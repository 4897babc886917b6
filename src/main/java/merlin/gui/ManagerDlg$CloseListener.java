/*
 * Routes the Escape key action and the window-closing event of a ManagerDlg into one close path,
 * which repeats the steps of the dialog's own actionPerformed.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ManagerDlg$CloseListener extends WindowAdapter implements ActionListener {
    final ManagerDlg dialog;

    ManagerDlg$CloseListener(ManagerDlg<?, ?> dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        close();
    }

    @Override
    public void windowClosing(WindowEvent e) {
        close();
    }

    /**
     * Both entry points share this, so Escape and the title-bar close button behave alike.
     */
    private void close() {
        dialog.d_status = 16; //we want to be closed.  Anybody else care?
        dialog.fireButtonPressed(16);
    }
}
