/*
 * Edits a constant curve through one unit-aware value field that is registered with the base
 * editor. loadValue copies a curve's maximum into the field, and saveValue wraps whatever the
 * field holds in a new ConstantCurve.
 */
package merlin.gui.stat;

import merlin.gui.MerlinValueFields;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagHelper.Fill;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;

public class ConstantEditor extends AValEditor<ConstantCurve> {

    private static final long serialVersionUID = -5712127524943573756L;
    private final ValueField<UnitDouble> d_fldConst;

    public ConstantEditor(int unit, UnitDoubleVR range) {
        super(ConstantCurve.class);
        // The field keeps entries within the caller's range and shows them in the given unit.
        d_fldConst = registerEd(MerlinValueFields.udFld(range, unit));
        GridBagHelper p2 = new GridBagHelper( this, false);
        p2.addRow(new Object[]{d_fldConst, 1.0});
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
        // Puts the value field itself, stretched horizontally, into the caller's grid, rather than
        // this panel.
        pnl.add(new Object[]{d_fldConst, Fill.HORIZONTAL});

    }

    @Override
    protected ConstantCurve saveValue(Mediator med) {
        return new ConstantCurve(d_fldConst.getValue());
    }

    @Override
    public void loadValue(ConstantCurve spec) {
        d_fldConst.setValue(spec.getMax());
    }
}
