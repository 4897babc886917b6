/*
 * Builds an editor section with a single labelled drop-down that picks which occupant targets to
 * abandon, kept tied to the WHICH property of the selected elements.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

/** Sect: Abandon Occ Targets */
@SuppressWarnings("serial")
class SelectionEditorPanel$AbandonOccTargetsSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$AbandonOccTargetsSect() {
		// Each choice shows its short description as the label and its long description as the
		// extra HTML text.
		final guiComboBox<AbandonOccTargets.Which> fld = guiUtil.newCombo(which -> guiUtil.encodeToHtmlLabels(which.shortDesc, which.longDesc), AbandonOccTargets.Which.values());
		addConnection(new SelectionEditorPanel$ComboPropConn<>(new CompElementActions.DefProp(AbandonOccTargets.WHICH), fld));

		new GridBagHelper(this).addRow(SelectionEditorPanel.lblOverride(this, AbandonOccTargets.WHICH), fld);
	}
}
