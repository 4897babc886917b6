/*
 * Exposes only the type part of the speed modifier property for editing. get yields the current
 * type, or null when no SpeedModifier is present. set changes only the type, keeping the existing
 * modifier object if the type is unchanged and otherwise building one with that type's default
 * value.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;

class SelectionEditorPanel$SpeedModifierTypeProp extends CompElementActions.DefProp<SpeedModifier.Type> {
    public SelectionEditorPanel$SpeedModifierTypeProp() {
        super((Object) IEgressOccupiable.SPEED_MODIFIER);
    }

    @Override
    protected Object get(final MerlinData data, final Object prop, final ICompElement comp) {
        final Object cur = comp.getProperty(prop);
        // A missing or non-SpeedModifier value reads as null.
        if (cur instanceof SpeedModifier) {
            return ((SpeedModifier) cur).type;
        } else {
            return null;
        }
    }// get()

    @Override
    protected void set(final MerlinData data, final Object prop, final ICompElement comp,
            final SpeedModifier.Type val) {
        comp.setProperty(prop, getNewSpeedModifier(data, prop, comp, val));
    }// set()
    
    /** avoid changing settings if we don't need to. */
    @SuppressWarnings("unused") // data ignored
    private SpeedModifier getNewSpeedModifier(
            final MerlinData data, final Object prop, final ICompElement comp,
            final SpeedModifier.Type val) {
        final Object cur = comp.getProperty(prop);
        if (cur instanceof SpeedModifier) {
            final SpeedModifier ent = (SpeedModifier) cur;
            // Reusing the same object keeps a custom value. For example, a modifier of type A with
            // an edited value keeps that value when A is chosen again; choosing B replaces it with
            // B and newValForType(B).
            if (ent.type == val) {
                return ent;
            } else {
                return new SpeedModifier(val, SpeedModifier.newValForType(val));
            }
        } else {
            return new SpeedModifier(val, SpeedModifier.newValForType(val));
        }// not compspeedmodifier
    }// getNewSpeedModifier()
}// SpeedModifierTypeProp
