/*
 * Builds the door section. A width field is bound through DoorWidthProp, and shared helpers add
 * the flow-rate and connector-state rows. All rows are laid out in an inner panel that fills the
 * section's center through a BorderLayout.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

/** door section. */
class SelectionEditorPanel$DoorSect1 extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = -7130843676944061083L;

	public SelectionEditorPanel$DoorSect1() {
		final MerlinUDF dimFld = new MerlinUDF(6);
		addConnection(new SelectionEditorPanel$UDPropConnection(
				new SelectionEditorPanel$DoorWidthProp(EgressDoor.WIDTH), dimFld));
		
		guiPanel pnl0 = new guiPanel();
		GridBagHelper hlpr = new GridBagHelper(pnl0);
		hlpr.rowSpace = 2;
		hlpr.addRow(SelectionEditorPanel.lblOverride(this, Intl.intl("Width:"), EgressDoor.WIDTH.desc,
				EgressDoor.WIDTH), dimFld, 0, 1.0);
		// flowrate
		SelectionEditorPanel.addFlowrate(this, hlpr);
		// regular door states properties
		SelectionEditorPanel.addConnectorState(this, hlpr);
		
		// The rows are placed in pnl0 rather than in the section itself, and the section holds
		// that panel in its center.
		setLayout(new BorderLayout());
		add(pnl0, BorderLayout.CENTER);
	}

	
}// end sect1
