/*
 * Toggle action that puts the owning Plot2dDlg back on raw data by installing a new Unfiltered
 * filter each time it fires, with no prompt.
 */
package merlin.gui;

import java.awt.event.ActionEvent;

import thunderheadeng.gui.BooleanAction;

/** Action to select unfiltered results */
class NoFilterAction extends BooleanAction {
  private static final long serialVersionUID = -6595300492933046939L;

  public NoFilterAction(final Plot2dDlg dlg,
                        final String name) {
    super(name, false);
    this.dlg = dlg;
  }

  final Plot2dDlg dlg;

  @Override
  public void actionPerformed(final ActionEvent ev) {
    super.actionPerformed(ev);
    dlg.setFilterType(new Unfiltered());
  }
}
