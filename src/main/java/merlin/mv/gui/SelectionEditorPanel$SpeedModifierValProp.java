/*
 * Exposes the value of the speed modifier for one fixed type. get yields the value only when the
 * current modifier has that type. set always writes a new modifier of that type with the given
 * value.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.IVariant;

import thunderheadeng.units.UnitDouble;

class SelectionEditorPanel$SpeedModifierValProp extends CompElementActions.DefProp<IVariant<UnitDouble>> {
    /** Setting a speed modifier of @param type */
    public SelectionEditorPanel$SpeedModifierValProp(final SpeedModifier.Type type) {
        super((Object) IEgressOccupiable.SPEED_MODIFIER);
        d_type = type;
    }

    @Override
    protected Object get(final MerlinData data, final Object prop, final ICompElement comp) {
        final Object cur = comp.getProperty(prop);
        if (cur instanceof SpeedModifier) {
            final SpeedModifier ent = (SpeedModifier) cur;
            // A component whose modifier has another type, or none at all, reads as null, so a
            // mixed selection shows no value.
            if (ent.type == d_type) {
                return ent.value;
            }
        }
        return null;
    }// get()

    @Override
    protected void set(final MerlinData data, final Object prop, final ICompElement comp, final IVariant<UnitDouble> val) {
        // Writing replaces the whole modifier, so a component whose modifier had another type is
        // switched to d_type.
        comp.setProperty(prop, new SpeedModifier(d_type, val));
    }// set()
    
    /** type being set */
    private final SpeedModifier.Type d_type;
}// SpeedModifierValProp
