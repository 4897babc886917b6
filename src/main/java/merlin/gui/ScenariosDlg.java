/*
 * Implements the scenario manager dialog, with New, Rename and Delete actions. The `s_*ActionIx`
 * constants must match the order of the `d_actions` array, because `updateActions` enables each
 * action by its index. `init` hands the manager, the shared editor panel and the actions to
 * `ManagerDlg`, then can preselect a scenario.
 */
package merlin.gui;

import static merlin.Intl.intl;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.actions.NewScenario;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import thunderheadeng.gui.IEditor;

public class ScenariosDlg extends ManagerDlg<Scenario, ManagerDlg$IManager<Scenario>> {

	private static final long serialVersionUID = -2828490585716632713L;

	private static final int s_newActionIx    = 0;
	private static final int s_renameActionIx = 1;
	private static final int s_deleteActionIx = 2;

	private final IEditor<Scenario> d_editor = new ScenarioEditorPanel();
	private ManagerDlg$IManager<Scenario> d_mgr;

	public ScenariosDlg(JFrame window) {
		super(window, intl("Edit Scenarios"), Scenario.class, true);

		String newName = intl("New Scenario");
		// The order here (new, rename, delete) must stay in step with the index constants above.
		d_actions = new Action[] {
			newAction( new NewActionListener<>(NewScenario.NEW_SCENARIO_OP) ),
			new RenameAction(this, Scenario.NAME, newName, ((data) -> data.scenarios)),
			new ManagerDlg$DeleteAction(this)
		};

		// Action states are set once here so the buttons are consistent before `init`, and set
		// again in `init` once a manager is attached.
		updateActions();
	}

	@Override
	public void updateActions() {
		updateActionEnabled(s_newActionIx,    shouldEnableNew());
		updateActionEnabled(s_renameActionIx, shouldEnableRename());
		updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
	}

	public void init(MerlinData data, ManagerDlg$IManager<Scenario> mgr, Scenario select) {
		d_mgr = mgr;
		super.init(data, d_mgr, d_editor, d_actions);

		updateActions();

		// A null `select` leaves the list's default selection in place.
		if (select != null) {
			getList().select(select);
		}
	}
	

}
