/*
 * Edits a normal curve through four unit-aware fields, for minimum, maximum, mean and standard
 * deviation, shown as two rows of label and field pairs. loadValue and saveValue map the fields to
 * and from a curve in the same order. validateData adds rules for ordering and sign after the base
 * editor's checks pass.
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
import thunderheadeng.util.stat.StdNormCurve;

/**
 * Boilerplate code for editing normal distributions.
 *
 */
public class NormEditor extends AValEditor<StdNormCurve> {

    private static final long serialVersionUID = -6283225512750292888L;
    private ValueField<UnitDouble> d_min, d_max, d_mean, d_stdDev;

    public NormEditor(int unit) {
        this(unit, UnitDoubleVR.above(0, SIUS.unit(unit), true));
    }

    public NormEditor(int unit, UnitDoubleVR range) {
        super(StdNormCurve.class);

        // Each call creates and registers a separate field that starts at zero in the editing unit
        // and is limited to the range.
        Supplier<ValueField<UnitDouble>> f = () -> registerEd(MerlinValueFields.udFld(new UnitDouble(0, SIUS.unit(unit)), range, unit));
        d_min = f.get();
        d_max = f.get();
        d_mean = f.get();
        d_stdDev = f.get();

        guiLabel lm = new guiLabel(Intl.intl("Mean (\u03bc):"));
        lm.setToolTipText("The mean or average of this normal distribution.");
        guiLabel lsd = new guiLabel(Intl.intl("Std. Dev. (\u03c3):"));
        lsd.setToolTipText("The standard deviation of this normal distribution.");

        GridBagHelper p2 = new GridBagHelper(this, false);
        p2.addRow(new Object[]{Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max});
        p2.addRow(new Object[]{lm, d_mean, lsd, d_stdDev});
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

    @Override
    public StdNormCurve saveValue(Mediator med) {
        // The arguments follow the field order: min, max, mean, standard deviation.
        return new StdNormCurve(d_min.getValue(), d_max.getValue(), d_mean.getValue(), d_stdDev.getValue());
    }

    @Override
    public void loadValue(StdNormCurve Curve) {
        d_min.setValue(Curve.getMin());
        d_max.setValue(Curve.getMax());
        d_mean.setValue(Curve.getAvg());
        d_stdDev.setValue(Curve.getStdDev());
    }

    @Override
	public boolean validateData(boolean errMsg, boolean focus) {
        // The cross-field rules run only if the base editor's own checks pass. Each failure
        // returns false at once and shows a message only when errMsg is set.
        if (!super.validateData(errMsg, focus)) {
            return false;
        }
        UnitDouble min = d_min.getValue();
        UnitDouble max = d_max.getValue();
        if (min.sub(max).getValueNoUnit() > 0) {
            if (errMsg) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
            }
            return false;
        }
        UnitDouble mean = d_mean.getValue();
        // The mean must lie within the bounds. With min 0 and max 10, a mean of 12 gives 12 − 10 =
        // 2 > 0 and is rejected, while a mean equal to either bound passes.
        if (min.sub(mean).getValueNoUnit() > 0 || mean.sub(max).getValueNoUnit() > 0) {
            if (errMsg) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Mean <= Max"));
            }
            return false;
        }
        UnitDouble d_stdDev = this.d_stdDev.getValue();
        // A standard deviation of zero is accepted; only negative values fail.
        if (d_stdDev.getValueNoUnit() < 0) {
            if (errMsg) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: StdDev >= 0"));
            }
            return false;
        }
        return true;
    }
}
