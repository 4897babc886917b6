/*
 * Edits which profile property a revert action restores. It uses the shared property combo from
 * the behaviors panel, with a label override and a combo connection bound to the profile-property
 * key.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

class SelectionEditorPanel$RevertProfilePropSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 1L;
    
    public SelectionEditorPanel$RevertProfilePropSect() {
        guiComboBox cb = NewRevertProfilePropPnl.createPropCombo(true);
        
        GridBagHelper helper = new GridBagHelper(this);
        helper.rowSpace = 1;
        helper.addRow(SelectionEditorPanel.lblOverride(this, RevertProfileProp.PROFILE_PROP),cb,1.0);
        
        addConnection(new SelectionEditorPanel$ComboPropConn<>(new CompElementActions.DefProp<>(RevertProfileProp.PROFILE_PROP), cb));
    }
    
}
