/*
 * Asks the user for a new sketch snap grid spacing in a modal dialog and stores it in the view
 * properties as one undoable edit; cancelling or an empty value changes nothing.
 */
package merlin.mv;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.ViewProps;
import merlin.gui.MerlinValueFields;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

class ModelView$EditSketchGridSpacingOp extends AMerlinOp {
    @Override
    public void run( MerlinApp app, MerlinData data ) {
        final UnitDouble oldValue = data.viewProps.get( ViewProps.SKETCH_GRID_SPACING );
        // The field accepts only lengths above 0.0 meters.
        final ValueField spacingFld = MerlinValueFields.udFld(
			UnitDoubleVR.above(0.0, SI.METER, false), 0);

        final guiInputDlg d = new guiInputDlg(MerlinApp.getApp().getMainFrame(), Intl.intl("Edit Snap Grid"),
                Intl.intl("Snap grid spacing:"), spacingFld, oldValue, UnitDouble.class);

        // The dialog was confirmed
        if( d.doModal() == 1 ) {
            final UnitDouble value = (UnitDouble)d.getValue();
            // A null value leaves the properties untouched and records no undo.
            if( value == null ) {
                return;
            }

            // The write lock covers the whole undo group, so the snapshot and the change are made
            // together.
            try(final MerlinData.WriteLock l = data.lockWrite()) {
                Undo.begin(Intl.intl("Edit Snap Grid"));
                // The restore entry captures viewProps before the set, so undo brings back the old
                // spacing.
                Undo.insertUndoEntry_restore(data, data.viewProps);
                data.viewProps.setIfNotDefault( ViewProps.SKETCH_GRID_SPACING, value );
                Undo.end(data);
            }
        }
    }
}
