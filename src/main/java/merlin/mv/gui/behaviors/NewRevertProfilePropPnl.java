/*
 * Builds the panel for a reset-profile-property action: a behavior section, a separator and a
 * create section. activate opens a modal dialog holding a property combo that is preselected from
 * the stored PROFILE_PROP. If the dialog does not return 1, the action is cancelled. Otherwise the
 * chosen property is written to props and create is called.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.RevertProfilePropActionBuilder;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class NewRevertProfilePropPnl
        extends ANewBehaviorActionPnl<RevertProfilePropActionBuilder> {

    private static final long serialVersionUID = 1L;

    public NewRevertProfilePropPnl() {

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    /**
     * Delegates to NewChangeProfilePropPnl, so the change and reset panels offer the same property
     * list.
     */
    public static guiComboBox<Object> createPropCombo(final boolean p_allowNoProfile) {

        return NewChangeProfilePropPnl.createPropCombo(p_allowNoProfile);
    }

    @Override
    public void activate() {

        /* Select a property to reset */
        final guiComboBox<Object> propCombo = createPropCombo(false);
        final guiDialog dlg = new guiDialog(guiUtil.getWindow(this),
                Intl.intl("Reset Profile Property"), 9);
        // Button 1 is labelled CREATE, and the check on doModal below treats result 1 as
        // confirmation.
        dlg.getButton(1).setText(CREATE);
        propCombo.setSelectedItem(props().get(RevertProfileProp.PROFILE_PROP));

        final guiPanel dialogPane = dlg.getDialogPane();
        final GridBagHelper helper = new GridBagHelper(dialogPane);
        helper.addRow(RevertProfileProp.PROFILE_PROP.getNameWithColon(), propCombo,
                1.0);
        helper.finalizeRows();

        // Any result other than 1, such as closing the dialog, cancels the action and skips both
        // storing the property and create.
        if (dlg.doModal() != 1) {
            cancel();
            return;
        }

        /* Store the selected property */
        props().set(RevertProfileProp.PROFILE_PROP,
                (IProfileProp) propCombo.getSelectedItem());

        create();
    }

}
