/*
 * Edits a uniform curve through two unit-aware fields for its minimum and maximum. loadValue and
 * saveValue copy the bounds to and from a curve, and validateData rejects a minimum above the
 * maximum.
 */
package merlin.gui.stat;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.EditValDlg;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Editor for uniform distributions.
 *
 */
public class UniformEditor extends AValEditor<UniformCurve> {

    private static final long serialVersionUID = -1890725361403928839L;
    /**
     * These fields are public, so other code can read or set the bounds directly; both are
     * registered with the base editor.
     */
    public ValueField<UnitDouble> d_min, d_max;

    public UniformEditor(int unit) {
        this(unit, UnitDoubleVR.above(0, SIUS.unit(unit), true));
    }

    public UniformEditor(int unit, UnitDoubleVR range) {
        super(UniformCurve.class);

        // Both fields start at zero in the editing unit and are limited to the given range.
        Supplier<ValueField<UnitDouble>> f = () -> registerEd(MerlinValueFields.udFld(SIUS.newud(0, unit), range, unit));
        d_min = f.get();
        d_max = f.get();

        GridBagHelper p2 = new GridBagHelper(this, false);
        p2.addRow(new Object[]{Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max});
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
    public UniformCurve saveValue(Mediator med) {
        return new UniformCurve(d_min.getValue(), d_max.getValue());
    }

    @Override
    public void loadValue(UniformCurve d) {
        d_min.setValue(d.getMin());
        d_max.setValue(d.getMax());
    }

    @Override
	public boolean validateData(boolean errMsg, boolean focus) {
        // The base editor's checks run first; the ordering rule is checked only when they pass.
        if (!super.validateData(errMsg, focus)) {
            return false;
        }
        UnitDouble min = d_min.getValue();
        UnitDouble max = d_max.getValue();
        // Both values are read in the minimum's unit so that the two numbers are compared in a
        // common unit. For example, min 5 and max 3 fail, while equal bounds pass.
        Unit u = min.getUnit();
        if (min.getValue(u) > max.getValue(u)) {
            if (errMsg) {
                EditValDlg.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
            }
            return false;
        }
        return true;
    }
}
