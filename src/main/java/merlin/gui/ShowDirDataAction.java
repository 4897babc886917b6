/*
 * Toggle that decides whether directional door data is included in the plot, starting from and
 * writing back to dlg.d_showDoorDirData.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import merlin.Intl;

import thunderheadeng.gui.BooleanAction;

class ShowDirDataAction extends BooleanAction {
  private static final long serialVersionUID = -7198301948753900448L;
  final Plot2dDlg           dlg;

  public ShowDirDataAction(final Plot2dDlg dlg) {
    super(Intl.intl("Include Directional Data"), dlg.d_showDoorDirData);
    this.dlg = dlg;
  }

  @Override
  public void actionPerformed(final ActionEvent ev) {
    super.actionPerformed(ev);
    // The flag must be written before refreshData so the reload sees the new choice. An
    // IOException is only printed.
    dlg.d_showDoorDirData = isSelected();
    try {
      dlg.refreshData();
    } catch (final IOException ex) {
      ex.printStackTrace();
    }
  }
}
