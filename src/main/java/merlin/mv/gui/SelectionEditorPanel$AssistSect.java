/*
 * Builds an editor section with one labelled combo box listing assisted evacuation teams,
 * connected to the TEAM property of the selection.
 */
package merlin.mv.gui;

import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.AssistedEvacTeam;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.gui.MerlinComboBox;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;

/** Assist Occupant editor. */
@SuppressWarnings("serial")
class SelectionEditorPanel$AssistSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = -1495855788866897224L;

	public SelectionEditorPanel$AssistSect() {
		// The data model is fetched once, when the section is built, and handed to the combo as
		// the source of its AssistedEvacTeam entries.
		final MerlinComboBox<AssistedEvacTeam> fld = new MerlinComboBox<>(MerlinApp.getApp().getData(), AssistedEvacTeam.class);
		addConnection(new SelectionEditorPanel$ComboPropConn<>(new CompElementActions.DefProp(AssistOccupants.TEAM), fld));

		final GridBagHelper h = new GridBagHelper(this);
		final guiUtil.ScenarioComp lbl = SelectionEditorPanel.lblOverride(this, AssistOccupants.TEAM);
		h.addRow(lbl, fld, 1.0, 0);
	}
}
