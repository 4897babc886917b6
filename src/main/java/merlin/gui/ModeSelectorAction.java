/*
 * Switches the owning Plot2dDlg to one fixed display mode by reloading its data in that mode.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import merlin.Intl;

class ModeSelectorAction extends AbstractAction {
  private static final long serialVersionUID = 7462894863188459135L;
  final Plot2dDlg           dlg;

  public ModeSelectorAction(final Plot2dDlg dlg,
                            final String title,
                            final Plot2dDlg$IMode mode) {
    super(title);
    this.dlg = dlg;
    d_mode = mode;
  }

  private Plot2dDlg$IMode d_mode;

  @Override
  public void actionPerformed(final ActionEvent ev) {
    try {
      // The same mode object is passed on every click. An IOException is printed and reported in
      // an error dialog, and nothing else is done here.
      dlg.loadData(d_mode);
    } catch (final IOException ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(dlg,
                                    Intl.intl("Could not change mode"),
                                    Intl.intl("Mode Error"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }
}
