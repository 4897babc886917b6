/*
 * Opens the simulation parameters dialog for the active scenario and, when it is confirmed with
 * changes, stores them as one undoable step. Afterwards it fires a parameters-changed event and,
 * when the mesh builder parameters differ from before, a mesh-changed event, both between
 * pauseUpdates and resumeUpdates.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.EditSimParamsDlg;

/**
 * Edit simulation parameters action
 */
public class EditSimParams extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditSimParams(),
			Intl.intl("Simulation &Parameters...,-,Edit Simulation Parameters"));

	@Override
	public void run(MerlinApp app, MerlinData data) {
		// Create dialog
		EditSimParamsDlg dlg = null;
		if (dlg == null)
			dlg = new EditSimParamsDlg(app.getMainFrame(), data);

		// Load data into dialog
		SimParams simData = data.simParams;
		dlg.load(simData, data.scenarios.getActive(), false);
		if (dlg.doModal() == 1 && dlg.isModified()) {
			// Make sure to handle important changes
			InfernoGeomBuilder.Param oldParams = simData.getMeshBuilderParams();
			try (MerlinData.WriteLock __ = data.lockWrite()) {
				Undo.begin(Intl.intl("Edit Simulation Parameters"));
				dlg.store(data, simData, false);
				Undo.end(data);
			}

			data.pauseUpdates();
			data.getEvents().changed(data, MerlinData.SIM_PARAMS_CHANGED);
			// Equal parameters skip the mesh event, so a change that leaves the mesh settings
			// alone only reports the parameter change.
			if (!oldParams.equals(simData.getMeshBuilderParams()))
				data.getEvents().changed(data, MerlinData.MESH_CHANGED);
			data.resumeUpdates();
		}
	}

}
