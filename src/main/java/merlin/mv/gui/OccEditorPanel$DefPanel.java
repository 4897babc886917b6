/*
 * Shows two combo boxes that set the selected agents' parent profile and behavior. Each combo has
 * a ComboPropConn that is registered both as an observer of data events and as a connection of
 * this panel. Each row is labelled with a scenario-override label for its property.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

public class OccEditorPanel$DefPanel extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = -5377075130628786541L;

    private final guiComboBox<OccProfile> d_cbProfiles;
    private final guiComboBox<Behavior> d_behaviorCB;

    public OccEditorPanel$DefPanel(MerlinData data) {
        //base profile
        d_cbProfiles = new MerlinComboBox<>(data, OccProfile.class);
        SelectionEditorPanel$ComboPropConn<OccProfile> conn = new SelectionEditorPanel$ComboPropConn<>(
                Intl.intl("Edit Base Profile"), new CompElementActions.DefProp<>(EgressAgent.PARENT_PROFILE), d_cbProfiles);
        // Observing data events lets the connection react when profiles are added, removed or
        // changed elsewhere.
        data.getEvents().addObserver(conn);
        addConnection(conn);

        d_behaviorCB = new MerlinComboBox<>(data, Behavior.class);
        SelectionEditorPanel$ComboPropConn<Behavior> behaviorConn =
                new SelectionEditorPanel$ComboPropConn<>(Intl.intl("Edit Behavior"), new CompElementActions.DefProp<>(EgressAgent.BEHAVIOR),
                        d_behaviorCB);
        data.getEvents().addObserver(behaviorConn);
        addConnection(behaviorConn);

        GridBagHelper helper = new GridBagHelper(this);
        helper.addRow(SelectionEditorPanel.lblOverride(this, EgressAgent.PARENT_PROFILE), d_cbProfiles, 1., 0);
        helper.addRow(SelectionEditorPanel.lblOverride(this, EgressAgent.BEHAVIOR), d_behaviorCB, 1., 0);
    }
}
