/*
 * Builds the second part of the go-to-occupant editor: the arrival radius, what happens when no
 * occupant is found, and what happens when the target can't be reached. Each row pairs an
 * lblOverride label with its control, and each control is bound through a DefProp on the same
 * property key as its label.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.egress.scripting.GotoOcc;
import merlin.gui.MerlinValueFields;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

class SelectionEditorPanel$GotoOccSect2 extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 1L;

    public SelectionEditorPanel$GotoOccSect2() {
        // The radius is entered in metres, starts at 0.0 and is checked with DoubleVR.above(0.0,
        // true).
        ValueField radiusFld = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER,
            0);
        guiComboBox noOccCBox = guiUtil.newEnumCombo(GotoOcc.TargetNotFound.class);
        guiComboBox targetUnreachableCBox = guiUtil.newEnumCombo(GotoOcc.TargetUnreachable.class);

        GridBagHelper gbh = SelectionEditorPanel.newHelper(this);

        gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoOcc.PROP_ARRIVAL_RADIUS), radiusFld, 1.0);
        gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoOcc.PROP_NO_OCCUPANTS), noOccCBox, 1.0);
        gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoOcc.PROP_UNREACHABLE), targetUnreachableCBox, 1.0);
        
        // The radius connection passes UnitDouble.class as the value type for the field.
        addConnection(new SelectionEditorPanel$ValueFieldPropConn<UnitDouble>(
        		new CompElementActions.DefProp<UnitDouble>(GotoOcc.PROP_ARRIVAL_RADIUS),
        		radiusFld, UnitDouble.class));
        
        addConnection(new SelectionEditorPanel$ComboPropConn<GotoOcc.TargetNotFound>(
        		new CompElementActions.DefProp<GotoOcc.TargetNotFound>(GotoOcc.PROP_NO_OCCUPANTS),
        		noOccCBox));
        
        addConnection(new SelectionEditorPanel$ComboPropConn<GotoOcc.TargetUnreachable>(
                new CompElementActions.DefProp<GotoOcc.TargetUnreachable>(GotoOcc.PROP_UNREACHABLE),
                targetUnreachableCBox));
    }
}
