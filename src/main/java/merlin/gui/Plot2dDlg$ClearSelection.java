/*
 * Menu action that deselects every entry in the dialog's series list and repaints the list.
 */
package merlin.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import merlin.Intl;

class Plot2dDlg$ClearSelection extends AbstractAction {
   private static final long serialVersionUID = 8369531407147046327L;
   final Plot2dDlg dlg;

   public Plot2dDlg$ClearSelection(Plot2dDlg dlg) {
      super(Intl.intl("Clear Selection"));
      // Key code 65 with modifiers 3 is Ctrl+Shift+A, that is VK_A with CTRL_MASK | SHIFT_MASK.
      this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(65, 3));
      this.dlg = dlg;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dlg.d_list.setSelectedAll(false);
      this.dlg.d_list.repaint();
   }
}
