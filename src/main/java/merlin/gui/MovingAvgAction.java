/*
 * Toggle action that turns on moving-time-average filtering. It asks for an averaging period with
 * units, remembers the accepted value, and installs a MovingAvg on the owning Plot2dDlg. A
 * cancelled prompt installs nothing and instead queues dlg.updateFilterFromData on the event
 * thread.
 */
package merlin.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import merlin.Intl;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/** Action to select moving-time-average filtering */
class MovingAvgAction extends BooleanAction {
  private static final long serialVersionUID = -5812970800561262598L;
  /**
   * Default and last accepted period, kept with its unit so the prompt can show it as the user
   * last gave it.
   */
  private UnitDouble        d_avgPeriod      = new UnitDouble(10.0,
                                                              SI.SECOND);

  public MovingAvgAction(final Plot2dDlg dlg,
                         final String name) {
    super(name, false);
    this.dlg = dlg;
    putValue(SHORT_DESCRIPTION,
             "<html>" +
                     Intl.intl("Filters the flowrate using a sliding time average.") +
                     "</html>");
  }

  final Plot2dDlg dlg;

  @Override
  public void actionPerformed(final ActionEvent ev) {
    super.actionPerformed(ev);
    final String title = Intl.intl("Enter Averaging Period");
    final String msg = Intl.intl("Enter the averaging period:");
    final UnitDouble retval = guiInputDlg.getUnitDouble(dlg,
                                                        title,
                                                        msg,
                                                        UnitDoubleVR.above(0.0,
                                                                           SI.SECOND,
                                                                           false),
                                                        d_avgPeriod);
    if (retval == null) {
      EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
          dlg.updateFilterFromData();
        }
      });
      return;
    }
    d_avgPeriod = retval;
    // MovingAvg works in plain seconds, so the period is converted here; 2 minutes entered becomes
    // 120.0.
    dlg.setFilterType(new MovingAvg(retval.getValue(SI.SECOND)));
  }
}
