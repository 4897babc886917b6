/*
 * Editor section for a wait-for-assistance node. An AETeamsChooser built on the app's data is
 * connected to the TEAMS property. The section lays out the shared wait action mode controls
 * first, followed by a labelled row holding the team chooser.
 */
package merlin.mv.gui;

import merlin.MerlinApp;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.gui.AETeamsChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;

/**
 * Sets which teams are available for a {@link WaitForAssistance} node
 */
class SelectionEditorPanel$WaitForAssistanceSect extends SelectionEditorPanel$EditorPanel {

	private static final long serialVersionUID = -8230874143773137125L;

	public SelectionEditorPanel$WaitForAssistanceSect()
	{
		AETeamsChooser teamChoose = new AETeamsChooser(MerlinApp.getApp().getData());
		addConnection(new SelectionEditorPanel$SetPropConnection<>(WaitForAssistance.TEAMS, teamChoose));

		GridBagHelper gbh = new GridBagHelper(this);
		
		SelectionEditorPanel.addWaitActionMode(this, gbh);
		
		guiUtil.ScenarioComp teamLbl = SelectionEditorPanel.lblOverride(this, WaitForAssistance.TEAMS);
		gbh.addRow(teamLbl, teamChoose, 1.0, 0);
	}
}
