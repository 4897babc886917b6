/*
 * Edits a UnitDouble that can be switched off: a Disabled/Enabled combo sits next to a MerlinUDF.
 * Disabled is represented as a NaN value in the unit given at construction, while null means no
 * single state, with the combo left empty. The number field is enabled only when the panel is
 * enabled and the combo shows Enabled. Edits apply live, so commit just clears the modified flag
 * and returns the current value.
 */
package merlin.mv.gui;

import java.awt.event.ItemEvent;

import javax.swing.JComponent;

import merlin.Intl;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;

class OccEditorPanel$DisablableCurveEditor extends guiPanel implements IValEditor<UnitDouble> {
    private static final long serialVersionUID = 7857498806615311470L;
    private final guiComboBox<Boolean> d_enabled =
            guiUtil.newCombo(false, Intl.intl("Disabled"), true, Intl.intl("Enabled"));
    private final MerlinUDF d_value;
    /**
     * Gives the NaN value returned for the Disabled state its unit, through SIUS.unit.
     */
    private final int d_unit;    //scalar for disabled case.

    public OccEditorPanel$DisablableCurveEditor(MerlinUDF value, int unitType) {
        d_value = value;
        // Empty input is allowed because the field is cleared whenever the value is disabled or
        // mixed.
        d_value.setEmptyAllowed(true);
        d_unit = unitType;

        GridBagHelper layout = new GridBagHelper(this);
        layout.addRow(d_enabled, d_value, 1.);

        d_enabled.addItemListener(e ->
        {
            // Only SELECTED events are handled, so a switch between items refreshes the state once
            // rather than also on the matching DESELECTED event.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateState();
            }
        });
        updateState();
    }

    private void updateState() {
        // A null selection, as after setValue(null), counts as not enabled.
        d_value.setEnabled(isEnabled() && d_enabled.getSelectedItem() != null &&
                (Boolean) d_enabled.getSelectedItem());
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
    public <DomainT extends Mediator> UnitDouble commit(DomainT a) {
        //changes happen live. This doesn't need to do anything special.
        setModified(false);
        return getValue();
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        updateState();
    }

    @Override
    public Class<UnitDouble> getType() {
        return UnitDouble.class;
    }

    @Override
    public UnitDouble getValue() {
        Boolean e = (Boolean) d_enabled.getSelectedItem();
        if (e == null) {
            return null;
        } else if (!e) {
            // For example, with Disabled chosen this returns NaN in the unit for d_unit, whatever
            // number is left in the field.
            return new UnitDouble(Double.NaN, SIUS.unit(d_unit));
        } else {
            return (UnitDouble) d_value.getValue();
        }
    }

    @Override
    public void setValue(UnitDouble value) {
        if (value == null) {
            // Index -1 clears the combo selection, so getValue returns null until the user picks a
            // state.
            d_enabled.setSelectedIndex(-1);
            d_value.setValue(null);
            updateState();
        } else {
            // A NaN raw value selects Disabled and empties the number field; any other value
            // selects Enabled and shows the number.
            boolean enabled = !Double.isNaN(value.getRawValue());
            d_enabled.setSelectedItem(enabled);
            d_value.setValue(enabled ? value : null);
        }
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void add(GridBagHelper layout) {
        layout.add(this, 1.);
    }
}
