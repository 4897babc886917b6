/*
 * Edits assisted evacuation teams through the shared manager dialog, with AssistedEvacTeamsPanel
 * as the editor and new, rename, delete and override actions. New teams come from NewObject using
 * data.assistedEvacTeams and its name generator, either as an empty AssistedEvacTeam or as a plain
 * clone of an existing team. The constructor builds the action array, and init then hands the
 * composite manager to the superclass as the list manager and selects the requested team.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects.CompositeManager;
import merlin.actions.NewObject;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

public class AssistedEvacTeamsDlg extends ManagerDlg<AssistedEvacTeam, ManagerDlg$IManager<AssistedEvacTeam>> {
    private static final long serialVersionUID = 8841621045549583942L;
    /**
     * Positions of the actions in d_actions. updateActions enables them by these indexes, so the
     * array order must match.
     */
    private static final int s_newActionIx = 0;
    private static final int s_renameActionIx = 1;
    private static final int s_deleteActionIx = 2;
    private static final int s_overridesActionIx = 3;

    private CompositeManager<?> d_mgr;
    private AssistedEvacTeamsPanel d_editor;

    public AssistedEvacTeamsDlg(JFrame owner, UnitSystem pls) {
        super(owner, Intl.intl("Edit Assisted Evacuation Teams"), AssistedEvacTeam.class);
        d_editor = new AssistedEvacTeamsPanel(owner);
        
        final String newTitle = Intl.intl("New Assisted Evacuation Team");
        // The slots are, in order, new, rename, delete, and d_overrideAction in the fourth slot at
        // s_overridesActionIx.
        d_actions = new Action[]{
                newAction(new NewActionListener<>(
                    new NewObject<>(
                        AssistedEvacTeam.class,
                        data -> data.assistedEvacTeams,
                        data -> data.assistedEvacTeamNameGen,
                        NewDlg::new,
                        (mgr, obj) -> {
                            // Callback that opens a new modal teams dialog on the given manager
                            // with obj selected.
                            final AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                            dlg.init(
                                MerlinApp.getApp().getData(),
                                mgr,
                                obj);
                            dlg.doModal();
                        },
                        newTitle,
                        AssistedEvacTeam.PROP_NAME,
                        AssistedEvacTeamComp.class,
                        data -> new AssistedEvacTeam(),
                        (data, orig) -> {
                            // Copies are a plain clone of the original team.
                            return orig.clone();
                        },
                        true
                    )
                )),
                new RenameAction(this, AssistedEvacTeam.PROP_NAME, newTitle, (data) -> data.assistedEvacTeams),
                new ManagerDlg$DeleteAction(this),
                d_overrideAction
        };
        
        updateActions();
    }
    
    public void init(MerlinData data, CompositeManager<?> comp, AssistedEvacTeam toSelect) {
        d_mgr = comp;
        // The cast succeeds only if the composite manager also implements ManagerDlg$IManager.
        // Otherwise it throws ClassCastException.
        super.init(data, (ManagerDlg$IManager<AssistedEvacTeam>)d_mgr, d_editor, d_actions);
        updateActions();
        // A null toSelect leaves the selection to the superclass, since no default team is picked
        // here.
        if (toSelect != null) {
            getList().select(toSelect);
        }
    }

    @Override
    public void updateActions() {
        updateActionEnabled(s_newActionIx, shouldEnableNew());
        updateActionEnabled(s_renameActionIx, shouldEnableRename());
        updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
        updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
    }
}
