/*
 * Edits a go-to-exits step with one labelled row, which holds an exit chooser over the application
 * data. The chooser is bound to the PROP_EXITS set property, so the chosen exits are read from and
 * written to it.
 */
package merlin.mv.gui;

import merlin.MerlinApp;
import merlin.data.egress.scripting.GotoExits;
import merlin.gui.ExitChooser;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$GotoExitsSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = -3751225364472811879L;

	public SelectionEditorPanel$GotoExitsSect() {
		ExitChooser chooser = new ExitChooser(MerlinApp.getApp().getData());

		addConnection(new SelectionEditorPanel$SetPropConnection<>(GotoExits.PROP_EXITS, chooser));

		GridBagHelper h = new GridBagHelper(this);
		h.addRow(SelectionEditorPanel.lblOverride(this, GotoExits.PROP_EXITS), chooser);
	}
}
