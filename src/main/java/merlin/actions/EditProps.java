/*
 * Edits the selected objects with the dialog that fits their type. The action observes selection
 * changes and enables itself when the selection is exclusively of one editable kind: a single
 * background image, or profiles, vehicle shapes, assisted evacuation teams, group templates,
 * occupants or animations, each together with its container type. run tests the same kinds in a
 * fixed order and dispatches to a helper. Most helpers take the first selected element as focus
 * and open the matching manager dialog through EditObjects.editObject. Background images and
 * occupants use their own dialogs and write their changes back under the write lock inside an undo
 * step.
 */
package merlin.actions;

import java.util.Optional;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.image.BGImage;
import merlin.gui.AnimationsDlg;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.EditOccGroupDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Edit selected object action
 */
public class EditProps extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("Properties..."));

	/**
	 * Registers for selection events on any object type, then calls update with no event so the
	 * enabled state is correct before the first change arrives.
	 */
	private EditProps() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	@Override
	public void update(Events evt) {
		MerlinSelectionModel selection = MerlinApp.getApp().getData().selection;
		// Background images enable only with exactly one selected item; the other kinds allow any
		// count, including a selection of only their containers.
		setEnabled(
				(selection.isExclusive(BGImage.class) && selection.getSelectionCount() == 1)
				|| selection.isExclusive(OccProfile.class, OccProfileComp.class)
				|| selection.isExclusive(VehicleShape.class, VehicleShapeComp.class)
				|| selection.isExclusive(AssistedEvacTeam.class, AssistedEvacTeamComp.class)
				|| selection.isExclusive(OccGroupTypeObj.class, OccGroupTypeObj.OccGroupTypeComp.class)
				|| selection.isExclusive(EgressAgent.class, EgressAgentComp.class)
				|| selection.isExclusive(Animation.class, AnimationDB.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		MerlinSelectionModel selection = data.selection;
		// Branches mirror the enable test; the first matching kind wins, and a selection that
		// matches none does nothing.
		if (selection.isExclusive(BGImage.class))
			editBGImage(app, data);
		else if (selection.isExclusive(OccProfile.class, OccProfileComp.class))
			editProfiles(app, data);
		else if (selection.isExclusive(VehicleShape.class, VehicleShapeComp.class))
			editVehicleShapes(app, data, Optional.empty());
		else if (selection.isExclusive(AssistedEvacTeam.class, AssistedEvacTeamComp.class))
			editAssistedEvacTeams(app, data);
		else if (selection.isExclusive(OccGroupTypeObj.class, OccGroupTypeObj.OccGroupTypeComp.class))
			editOccupantGroupTypes(app, data);
		else if (selection.isExclusive(Animation.class, AnimationDB.class))
			editAnimations(app, data);
		else if (selection.isExclusive(EgressAgent.class, EgressAgentComp.class))
			editSelectedOccs(app, data);
	}

	private static void editProfiles(MerlinApp app, MerlinData data) {
		// Get focus object
		Set<OccProfile> ss = data.selection.getSelected(OccProfile.class);
		// The focus is the first profile in the set's iteration order, or null when only
		// containers are selected, in which case the dialog opens without a focus.
		OccProfile occProfile = ss.isEmpty() ? null : ss.iterator().next();
		EditObjects.editObject(app, data, occProfile, OccProfile.PROP_NAME, data.profiles, (it,obj) -> {
			ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(),MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), it, obj);
			dlg.doModal();
		}, OccProfile.class);
	}

	/**
	 * Public so other code can open the dialog on a specific shape; an empty Optional falls back
	 * to the selection.
	 */
	public static void editVehicleShapes(MerlinApp app, MerlinData data, Optional<VehicleShape> shape) {
		// Get focus object
		Set<VehicleShape> ss = data.selection.getSelected(VehicleShape.class);
		VehicleShape sel = ss.isEmpty() ? null : ss.iterator().next();
		// A shape passed in wins over the selected one, for example an explicit shape A is focused
		// even when shape B is selected.
		sel = shape.orElse(sel);
		EditObjects.editObject(app, data, sel, VehicleShape.PROP_NAME, data.vehicleShapes, (it,obj) -> {
			VehicleShapesDlg dlg = new VehicleShapesDlg(app.getMainFrame(), data, app.getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), it, obj);
			dlg.doModal();
		}, VehicleShape.class);
	}

	private static void editAssistedEvacTeams(MerlinApp app, MerlinData data) {
		// Get focus object
		Set<AssistedEvacTeam> ss = data.selection.getSelected(AssistedEvacTeam.class);
		AssistedEvacTeam eat = ss.isEmpty() ? null : ss.iterator().next();
		EditObjects.editObject(app, data, eat, AssistedEvacTeam.PROP_NAME, data.assistedEvacTeams, (it,obj) -> {
			AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(),
					MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), it, obj);
			dlg.doModal();
		}, AssistedEvacTeam.class);
	}

	private void editOccupantGroupTypes(MerlinApp app, MerlinData data) {
		// Get focus object
		Set<OccGroupTypeObj> ss = data.selection.getSelected(OccGroupTypeObj.class);
		OccGroupTypeObj ot = ss.isEmpty() ? null : ss.iterator().next();
		EditObjects.editObject(app, data, ot, OccGroupTypeObj.PROP_NAME, data.occGroupTypes, (it,obj) -> {
			OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(),
					MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), it, obj);
			dlg.doModal();
		}, OccGroupTypeObj.class);
	}

	private static void editBGImage(MerlinApp app, MerlinData data) {
		// Get focus object
		Set<BGImage> ss = data.selection.getSelected(BGImage.class);
		// With no image selected there is nothing to edit, so no dialog is shown.
		if (ss.isEmpty())
			return;
		BGImage bg = ss.iterator().next();
		IntermediateGraphicsXfer uiXfer = new IntermediateGraphicsXfer();
		try {
			// Get changes
			BGImageDlg.ImageInfo info = data.ui(() -> AddBGImage.editBGImage(app.getActiveFrame(), bg, uiXfer));
			if (info == null)
				return;

			// Store new data
			try (MerlinData.WriteLock __ = data.lockWrite()) {
				Undo.begin(Intl.intl("Edit Image"));
				// The restore entry is recorded before the new values are applied, so undo brings
				// back the image as it was.
				Undo.insertUndoEntry_restore(data, bg);
				AddBGImage.applyBGInfo(bg, info);
				Undo.end(data);
			}
		} finally {
			// Runs on every exit, including both early returns, so the transfer object is always
			// released.
			uiXfer.release();
		}
	}

	private static void editAnimations(MerlinApp app, MerlinData data) {
		// Get focus object
		Set<Animation> ss = data.selection.getSelected(Animation.class);
		Animation focObj = ss.isEmpty() ? null : ss.iterator().next();
		EditObjects.editObject(app, data, focObj, NamedMerlinObj.NAME, data.animations, (it,obj) -> {
			AnimationsDlg dlg = new AnimationsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
			dlg.init(MerlinApp.getApp().getData(), it, obj);
			dlg.doModal();
		}, Animation.class);
	}

	private static void editSelectedOccs(MerlinApp app, MerlinData data) {
		Set<EgressAgent> targets = data.selection.getSelected(EgressAgent.class);
		Set<EgressAgentComp> comps = data.selection.getSelected(EgressAgentComp.class);
		for (EgressAgentComp comp : comps) {
			// Agents inside selected groups are added to the directly selected ones; the set keeps
			// an agent only once when it is selected both ways.
			targets.addAll(comp.flatten(EgressAgent.class));
		}
		EditOccGroupDlg dlg = new EditOccGroupDlg(app.getActiveFrame(), MerlinApp.getApp().getData());
		dlg.loadAgents(targets);
		// Saving happens under the write lock inside one undo step, so the whole edit undoes at
		// once.
		if (dlg.doModal() == 1)
			try (MerlinData.WriteLock __ = data.lockWrite()) {
				Undo.begin(Intl.intl("Edit Distribution"));
				dlg.save();
				Undo.end(data);
			}
	}

}
