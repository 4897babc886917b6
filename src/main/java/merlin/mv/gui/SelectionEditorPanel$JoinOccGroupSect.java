/*
 * Editor section for the group an occupant joins. A combo listing the model's occupant groups is
 * bound to the group property and shown beside a label carrying its own text and description.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.OccGroupObj;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.gui.MerlinComboBox;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$JoinOccGroupSect extends SelectionEditorPanel$EditorPanel {

    private static final long serialVersionUID = 7643305048030384490L;

    public SelectionEditorPanel$JoinOccGroupSect() {
        final MerlinApp app = MerlinApp.getApp();
        // The combo's choices come from the application data, restricted to OccGroupObj instances.
        MerlinComboBox<OccGroupObj> nodeCombo = new MerlinComboBox<OccGroupObj>(app.getData(), OccGroupObj.class);
        addConnection(new SelectionEditorPanel$ComboPropConn<OccGroupObj>(new CompElementActions.DefProp<OccGroupObj>(
                JoinOccGroup.PROP_GROUP), nodeCombo));

        GridBagHelper h2 = new GridBagHelper(this);
        // This label overload takes explicit text and a description instead of deriving them from
        // the property alone.
        guiUtil.ScenarioComp lbl = SelectionEditorPanel.lblOverride(this,
                Intl.intl("Group:"), Intl.intl("The group that the occupant will join."),
                JoinOccGroup.PROP_GROUP);
        h2.addRow(new Object[] { lbl, nodeCombo, 1.0d, 0 });
    }
}
