/*
 * Lays out room properties with one GridBagHelper at row spacing 1: a refuge checkbox tied to the
 * refuge-area property and the safe tag, then a speed modifier editor and a capacity editor.
 */
package merlin.mv.gui;

import merlin.data.PredefTags;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$RoomPropSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = -7690179246229293050L;
    
    public SelectionEditorPanel$RoomPropSect() {
        final GridBagHelper gbHelp = new GridBagHelper(this);
        gbHelp.rowSpace = 1;
        SelectionEditorPanel.addRefugeCheckbox(this, gbHelp, IEgressComp.REFUGE_AREA, PredefTags.SAFE.name);
        SelectionEditorPanel.addSpeedModifier(this, gbHelp);
        SelectionEditorPanel.addCapacityEditor(this, gbHelp);
    }// RoomPropSect
}// RoomPropSect
