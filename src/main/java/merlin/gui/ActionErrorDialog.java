/*
 * Shows an internal-error message in a resizable dialog: a multi-line label with a preferred size
 * of 480 by 180 sits in row 0 with 12 pixels below it, and a horizontal separator fills row 1. The
 * label starts with a generic message, and setMsg replaces its text.
 */
package merlin.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;

import merlin.Intl;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiSeparator;

/**
 * dlg to show an internal error message
 */
public class ActionErrorDialog extends guiDialog {
    private static final long serialVersionUID = -1489445489244943140L;

    private MultiLineLabel d_labMsg;

    public ActionErrorDialog(JFrame owner) {
        super(owner, Intl.intl("Pathfinder Error"), 1);

        setResizable(true);
        final Container dlgContainer = this.getDialogPane();

        dlgContainer.setLayout(new GridBagLayout());

        final String msg = Intl.intl("Pathfinder has encountered an internal error.");
        // Kept in a field so that setMsg can replace this default text later.
        d_labMsg = new MultiLineLabel(msg);
        d_labMsg.setPreferredSize(new Dimension(480,180));
        GridBagUtil.add(dlgContainer, d_labMsg,
            0, 0,
            1, 1,
            0, 0, 12, 0,
            GridBagConstraints.VERTICAL,
            0, 1);

        final guiSeparator separator = new guiSeparator();
        GridBagUtil.add(dlgContainer, separator,
            0, 1,
            1, 1,
            0, 0, 0, 0,
            GridBagConstraints.HORIZONTAL,
            1, 0);
    }

    public void setMsg(String msg) {
        d_labMsg.setText(msg);
    }
}
