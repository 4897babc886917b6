/*
 * Lets the user turn on low-pass filtering of the plotted flowrate from a toggle action. It asks
 * for a cutoff frequency, remembers the value it gets, and hands a Plot2dDlg$LPF built from it to
 * the owning Plot2dDlg.
 */
package merlin.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import merlin.Intl;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.util.DoubleVR;

/** Action to select low-pass filtering */
class LPFAction extends BooleanAction {
  private static final long serialVersionUID = 3824525388564404003L;
  /**
   * Last accepted cutoff, offered as the default the next time the prompt opens.
   */
  private double            d_f0             = 0.05;

  public LPFAction(final Plot2dDlg dlg,
                   final String name) {
    super(name, false);
    this.dlg = dlg;
    putValue(SHORT_DESCRIPTION,
             "<html>" +
             Intl.intl("Filters the flowrate using a biquad low-pass filter.") +
             "</html>");
  }

  final Plot2dDlg dlg;

  @Override
  public void actionPerformed(final ActionEvent ev) {
    super.actionPerformed(ev);
    final String title = Intl.intl("Enter Cutoff Frequency");
    final String msg = "<html>" +
                       Intl.intl("Enter the cutoff frequency<br>(lower values produce smoother graphs):") +
                       "</html>";
    final Double retval = guiInputDlg.getDouble(dlg,
                                                title,
                                                msg,
                                                DoubleVR.above(0.0, false),
                                                d_f0);
    // If the prompt is cancelled, no filter is installed. Instead dlg.updateFilterFromData is
    // queued on the event thread, so it runs after this handler has returned.
    if (retval == null) {
      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          dlg.updateFilterFromData();
        }
      });
      return;
    }
    // Only an accepted value replaces the remembered default.
    d_f0 = retval.doubleValue();
    dlg.setFilterType(new Plot2dDlg$LPF(retval.doubleValue()));
  }
}
