/*
 * Action that hides the plot dialog and then calls its close method.
 */
package merlin.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import merlin.Intl;

class Plot2dDlg$CloseAction extends AbstractAction {
   private static final long serialVersionUID = -3248981735199571843L;
   final Plot2dDlg dlg;

   public Plot2dDlg$CloseAction(Plot2dDlg dlg) {
      super(Intl.intl("Close"));
      // Bound to Ctrl+Q: key code 81 is VK_Q and modifier 2 is CTRL_MASK.
      this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(81, 2));
      this.dlg = dlg;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dlg.setVisible(false);
      this.dlg.close();
   }
}
