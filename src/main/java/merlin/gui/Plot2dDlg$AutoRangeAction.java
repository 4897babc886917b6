/*
 * Check-box action that records the auto-range setting on the dialog. Turning it on recomputes the
 * range and repaints the graph, while turning it off leaves the current range as it is.
 */
package merlin.gui;

import java.awt.event.ActionEvent;

import merlin.Intl;

import thunderheadeng.gui.BooleanAction;

class Plot2dDlg$AutoRangeAction extends BooleanAction {
   private static final long serialVersionUID = -2164553495549344984L;
   final Plot2dDlg dlg;

   public Plot2dDlg$AutoRangeAction(Plot2dDlg dlg) {
      super(Intl.intl("Auto Range"), true);
      this.dlg = dlg;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      super.actionPerformed(e);
      this.dlg.d_autoRange = this.isSelected();
      if (this.dlg.d_autoRange) {
         this.dlg.updateAutoRange(true);
         this.dlg.d_graph.repaint();
      }

   }
}
