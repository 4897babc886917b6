/*
 * Builds the editor for a go-to-occupant-target step: a chooser of targets, plus priority and
 * distance preference combos. Connections are registered in a different order from the rows laid
 * out below.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.gui.OccTargetsChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Pair;

class SelectionEditorPanel$GotoOccTargetsSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$GotoOccTargetsSect() {
		super();
		
		final OccTargetsChooser chooser = new OccTargetsChooser(MerlinApp.getApp().getData());
		
		final guiComboBox distPref = guiUtil.newCombo(pref -> {
			// Null stands for a mixed selection and shows the localized "<mixed>" text without a
			// description; any other preference becomes an HTML label from its name and
			// description. The priority combo below uses the same renderer.
			return (pref != null) ? guiUtil.encodeToHtmlLabel(pref.name, pref.desc) : new Pair<>(Intl.intl("<mixed>"), null);
		}, GotoOccTarget.DistancePref.values());
		
		final guiComboBox priorityPref = guiUtil.newCombo(pref -> {
			return (pref != null) ? guiUtil.encodeToHtmlLabel(pref.name, pref.desc) : new Pair<>(Intl.intl("<mixed>"), null);
		}, GotoOccTarget.PriorityPref.values());
		
		addConnection(new SelectionEditorPanel$ComboPropConn<GotoOccTarget.DistancePref>(
			new CompElementActions.DefProp<GotoOccTarget.DistancePref>(GotoOccTarget.PROP_DIST_PREF), distPref));
		
		addConnection(new SelectionEditorPanel$ComboPropConn<GotoOccTarget.PriorityPref>(
			new CompElementActions.DefProp<GotoOccTarget.PriorityPref>(GotoOccTarget.PROP_PRIORITY_PREF), priorityPref));
		
		// Targets are bound as a set property through the chooser, unlike the two combos, which go
		// through DefProp.
		addConnection(new SelectionEditorPanel$SetPropConnection<>(GotoOccTarget.PROP_TARGETS, chooser));
		
		GridBagHelper gbh = new GridBagHelper(this);
		// Rows are laid out as targets, then priority, then distance, with rowSpace 1 between
		// them.
		gbh.rowSpace = 1;
		
		gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoOccTarget.PROP_TARGETS), chooser);
		gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoOccTarget.PROP_PRIORITY_PREF), priorityPref, 1.0);
		gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoOccTarget.PROP_DIST_PREF), distPref, 1.0);
	}
}
