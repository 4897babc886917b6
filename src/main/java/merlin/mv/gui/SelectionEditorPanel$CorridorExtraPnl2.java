/*
 * Builds the second extra corridor panel. A one-way travel-direction combo is connected to the
 * oneway property and shown beside the override label for the travel direction. An Additional Info
 * button's ViewMoreProp is registered as a connection, so it receives the selection through bind.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.egress.geom.IEgressConnector;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;

class SelectionEditorPanel$CorridorExtraPnl2 extends SelectionEditorPanel$EditorPanel
{
	private static final long serialVersionUID = 5678849257367198406L;
	
	public SelectionEditorPanel$CorridorExtraPnl2() {
		HTMLBtn btnAddtlInfo = new HTMLBtn(Intl.intl("Additional Info"));
		// Registering the button's handler as a connection is how it receives the selected
		// elements.
		addConnection(new SelectionEditorPanel$CorridorExtraPnl2$ViewMoreProp(btnAddtlInfo));
		
		// Oneway combo
		final SelectionEditorPanel$OnewayComboBox onewayCombo = new SelectionEditorPanel$OnewayComboBox();
		addConnection(new SelectionEditorPanel$ComboPropConn<>(new SelectionEditorPanel$OnewayProp(), onewayCombo));
		
		// layout the controls
		GridBagHelper hlpr = new GridBagHelper(this);
		hlpr.rowSpace = 1;
		guiUtil.ScenarioComp travelDirLbl = SelectionEditorPanel.lblOverride(this, IEgressConnector.TRAVEL_DIR);
		hlpr.addRow(travelDirLbl, onewayCombo, 0);
		hlpr.addRow(btnAddtlInfo, 0);
	}
	
}// end sect 2
