/*
 * Measure tool listener that shows each finished measurement in a modal information dialog over
 * the main frame.
 */
package merlin.mv;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.mv.tools.MeasureTool;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Listener for the MeasureTool
 */
class MeasureResultListener implements MeasureTool.IMeasureListener {

    final MerlinApp app;

    MeasureResultListener(ModelView view, MerlinApp app) {
        this.app = app;
    }

    @Override
    public void measurementMade(UnitDouble amount) {
        // The raw amount is converted to the app's current length unit before formatting, so the
        // dialog uses the user's unit system.
        UnitDouble scaledValue = amount.convert(app.getUnitSystem().getLength());
        String measureStr = String.format(Intl.intl("Total measurement = %s"), Global.format(scaledValue));
        
        JOptionPane.showMessageDialog(app.getMainFrame(), measureStr,
            Intl.intl("Measurement Result"), JOptionPane.INFORMATION_MESSAGE);
    }
}
