/*
 * Builds the stair section: editable tread rise and run fields plus a read-only corridor length,
 * each linked to its property through a UDPropConnection. Rise and run rows use lblOverride
 * headers, and length uses its plain name with a colon.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;

class SelectionEditorPanel$StairSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = -5785590882396541290L;
    
    public SelectionEditorPanel$StairSect() {
        final guiUnitDoubleField fldRise = new MerlinUDF(6);
        addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RISE), fldRise));
        
        final guiUnitDoubleField fldRun = new MerlinUDF(6);
        addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RUN), fldRun));

        final guiUnitDoubleField fldLength = new MerlinUDF(0);
        // Length is shown only; edits are blocked in the field itself.
        fldLength.setEditable(false);
        addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.LENGTH), fldLength));
        
        final GridBagHelper gbHelp = new GridBagHelper(this);
        gbHelp.rowSpace = 1;
        gbHelp.addRow(new Object[] {SelectionEditorPanel.lblOverride(this, EgressStair.TREAD_RISE), fldRise});
        gbHelp.addRow(new Object[] {SelectionEditorPanel.lblOverride(this, EgressStair.TREAD_RUN), fldRun});
        gbHelp.addRow(new Object[] {EgressCorridor.LENGTH.getNameWithColon(), fldLength});
    }// StairSect
}// StairSect
