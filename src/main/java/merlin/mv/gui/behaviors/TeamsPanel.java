/*
 * Edits the TEAMS property of an assisted-evacuation builder through an AETeamsChooser. Each
 * change in the chooser pushes its value to the builder through the update-to command.
 * updateFromProps loads the teams into the chooser, and updateToProps stores the chooser's teams
 * back into the builder.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

class TeamsPanel
        extends APropEditPanel<AssistedEvacActionBuilder> {

    private static final long serialVersionUID = 1L;

    /**
     * Package-visible so NewWaitForAssistancePnl can call edit on the chooser directly from
     * activate.
     */
    final AETeamsChooser d_chooser;

    public TeamsPanel(final MerlinData p_data) {

        super(AssistedEvacActionBuilder.TYPE, AssistedEvacActionBuilder.TEAMS);

        d_chooser = new AETeamsChooser(p_data);
        // The listener fires on every value change, so the builder stays in step with the chooser
        // without a separate save step.
        d_chooser.addValueListener((evt) -> getUpdateToCommand().updateProp(d_chooser, true));
        // Button 1 gets the CREATE label, matching the other new-action panels whose confirm step
        // creates the action.
        d_chooser.setButtonLabel(1, ANewBehaviorActionPnl.CREATE);
        final GridBagHelper helper = new GridBagHelper(this);
        final guiLabel label = new guiLabel(Intl.intl("Assisting Teams:"));
        label.setToolTipText(Intl.intl("The teams that will assist the occupant."));
        helper.addRow(label, d_chooser);
    }

    @Override
    protected void updateFromProps(final AssistedEvacActionBuilder p_props) {

        d_chooser.setTeams(p_props.get(AssistedEvacActionBuilder.TEAMS));
    }

    @Override
    protected void updateToProps(final AssistedEvacActionBuilder p_props) {

        p_props.set(AssistedEvacActionBuilder.TEAMS, d_chooser.getTeams());
    }
}
