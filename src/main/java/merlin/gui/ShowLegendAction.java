/*
 * Toggle that shows or hides the legend of the dialog's graph.
 */
package merlin.gui;

import java.awt.event.ActionEvent;

import merlin.Intl;

import thunderheadeng.gui.BooleanAction;

class ShowLegendAction extends BooleanAction {
  private static final long serialVersionUID = 6830048070776657580L;
  final Plot2dDlg           dlg;

  public ShowLegendAction(final Plot2dDlg dlg) {
    super(Intl.intl("Show Legend"), dlg.d_autoRange);
    this.dlg = dlg;
  }

  @Override
  public void actionPerformed(final ActionEvent ev) {
    super.actionPerformed(ev);
    // Legend visibility follows the selected state as read after super.actionPerformed, and the
    // graph is repainted to show the change.
    dlg.d_graph.setLegendVisible(isSelected());
    dlg.d_graph.repaint();
  }
}
