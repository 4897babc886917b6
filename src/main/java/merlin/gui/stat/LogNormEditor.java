/*
 * Edits a log-normal curve through four unit-aware fields, for minimum, maximum, location and
 * scale, laid out as two rows of label and field pairs. loadValue fills the fields from a curve,
 * and saveValue builds a new curve from them in the same order. validateData applies its
 * cross-field rules only after the base editor's own checks pass. Tooltips on the location and
 * scale labels give formulas for deriving those parameters from a distribution's plain mean and
 * standard deviation.
 */
package merlin.gui.stat;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.LogNormCurve;

/**
 * Boilerplate code for editing log-normal distributions.
 *
 */
public class LogNormEditor extends AValEditor<LogNormCurve> {

    private static final long serialVersionUID = 4544543790625726703L;
    private ValueField<UnitDouble> d_min, d_max, d_logMean, d_logStDev;

    public LogNormEditor(int unit) {
        // With no explicit range given, the fields take the range above zero in the given unit.
        this(unit, UnitDoubleVR.above(0, SIUS.unit(unit), true));
    }

    public LogNormEditor(int unit, UnitDoubleVR range) {
        super(LogNormCurve.class);

        // Each call creates a new field that starts at zero in the editing unit, is limited to the
        // range and is registered with the base editor, so the four calls give four independent
        // fields.
        Supplier<ValueField<UnitDouble>> f = () -> registerEd(MerlinValueFields.udFld(SIUS.newud(0, unit), range, unit));
        d_min = f.get();
        d_max = f.get();
        d_logMean = f.get();
        d_logStDev = f.get();

        guiLabel ll = new guiLabel(Intl.intl("Location (\u03bc):"));
        // For example, a mean of 1 and a standard deviation of 1 give a location of ln(1 / √2),
        // about -0.347.
        ll.setToolTipText("<html>" + Intl.intl("Location parameter (\u03bc) is the mean of the natural logarithm of the distribution.") + "<br>"
                + Intl.intl("To calculate location based on the mean and standard deviation of the distribution (X), use the following formula:")
                + "<br>\u03bc = ln(\u03bc<sub>x</sub><sup>2</sup> / \u221A(\u03bc<sub>x</sub><sup>2</sup> + \u03c3<sub>x</sub><sup>2</sup>))</html>");

        guiLabel lsd = new guiLabel(Intl.intl("Scale (\u03c3):"));
        // With the same mean and standard deviation of 1, the scale is √(ln 2), about 0.833. A
        // standard deviation of 0 gives a scale of 0.
        lsd.setToolTipText("<html>" + Intl.intl("Scale parameter (\u03c3) is the standard deviation of the natural logarithm of the distribution - it must be positive or zero.") + "<br>"
                + Intl.intl("To calculate scale based on the mean and standard deviation of the distribution (X), use the following formula:")
                + "<br>\u03c3 = \u221A( ln(1 + \u03c3<sub>x</sub><sup>2</sup> / \u03bc<sub>x</sub><sup>2</sup>))</html>");

        GridBagHelper p2 = new GridBagHelper(this, false);
        p2.addRow(new Object[]{Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max});
        p2.addRow(new Object[]{ll, d_logMean, lsd, d_logStDev});
        p2.finalizeRows();
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public void add(GridBagHelper pnl) {
        pnl.add(new Object[]{this, 1.0});
    }

    @SuppressWarnings("null")
    @Override
    public void loadValue(LogNormCurve Curve) {
        d_min.setValue(Curve.getMin());
        d_max.setValue(Curve.getMax());
        d_logMean.setValue(Curve.getAvg());
        d_logStDev.setValue(Curve.getStdDev());
    }

    @Override
    public LogNormCurve saveValue(Mediator med) {
        return new LogNormCurve(d_min.getValue(), d_max.getValue(), d_logMean.getValue(), d_logStDev.getValue());
    }

    @SuppressWarnings("null")
    @Override
    public boolean validateData(boolean errMsg, boolean focus) {
        if (!super.validateData(errMsg, focus)) {
            return false;
        }
        UnitDouble min = d_min.getValue();
        UnitDouble max = d_max.getValue();
        // The difference is taken as a unit-aware value, so min 5 and max 3 give 2, which is
        // positive, and the entry is rejected. Equal bounds pass.
        if (min.sub(max).getValueNoUnit() > 0) {
            if (errMsg) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
            }
            return false;
        }
        UnitDouble logStDev = d_logStDev.getValue();
        // Only a negative value in the scale field fails; zero is accepted.
        if (logStDev.getValueNoUnit() < 0) {
            if (errMsg) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Location parameter >= 0"));
            }
            return false;
        }
        return true;
    }
}
