/*
 * Hosts the attractor trigger filter editor in a modal dialog. Validation runs the base dialog
 * checks first and then the filter panel's own checks, so an invalid filter keeps the dialog from
 * accepting.
 */
package merlin.mv.gui;

import java.awt.Window;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.agents.AttractorsFilterEditorComponents;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;

class OccEditorPanel$AttrRestrDlg extends guiDialog {
    private static final long serialVersionUID = 1L;
    public final AttractorsFilterEditorComponents restrPanel;

    public OccEditorPanel$AttrRestrDlg(Window parent, MerlinData data) {
        super(parent, Intl.intl("Trigger Restrictions"), 9);
        restrPanel = new AttractorsFilterEditorComponents(MerlinApp.getApp().getData(), true);
        GridBagHelper layout = new GridBagHelper(getDialogPane());
        restrPanel.addToLayout(layout);
        layout.finalizeRows();
    }

    @Override
    public boolean validateData(boolean commit, boolean explicitUsrAct) {
        if (!super.validateData(commit, explicitUsrAct)) {
            return false;
        }
        return restrPanel.validateData(this, commit, explicitUsrAct);
    }
}
