/*
 * Select All action, bound to Ctrl+A, that selects every entry of the dialog's d_list.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import merlin.Intl;

class SelectAll extends AbstractAction {
  private static final long serialVersionUID = -8671097449597703831L;
  final Plot2dDlg           dlg;

  public SelectAll(final Plot2dDlg dlg) {
    super(Intl.intl("Select All"));
    this.dlg = dlg;
    putValue(ACCELERATOR_KEY,
             KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
  }

  @Override
  public void actionPerformed(final ActionEvent ev) {
    // Clears the selection first and then selects everything, then repaints so the list shows the
    // new state at once.
    dlg.d_list.setSelectedAll(false);
    dlg.d_list.setSelectedAll(true);
    dlg.d_list.repaint();
  }
}
