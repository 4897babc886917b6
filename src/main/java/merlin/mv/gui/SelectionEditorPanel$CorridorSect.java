/*
 * Builds the corridor section: a width field bound through CorridorDoorWidthProp, and two Edit
 * buttons that open the top-door and bottom-door property editors. Each door action is both its
 * button's listener and a registered connection, so it follows the current selection. The three
 * rows are laid out with override labels for their properties.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.egress.geom.EgressCorridor;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;

class SelectionEditorPanel$CorridorSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 4575635054810992752L;

	public SelectionEditorPanel$CorridorSect() {
		final MerlinUDF dimFld = new MerlinUDF(6);
		addConnection(new SelectionEditorPanel$UDPropConnection(new SelectionEditorPanel$CorridorDoorWidthProp(), dimFld));
		
		SelectionEditorPanel$CorridorDoorAction topDoorAct =
			new SelectionEditorPanel$CorridorDoorAction(this, Intl.intl("Top Door Properties"), EgressCorridor.TOP_DOOR);
		HTMLBtn topDoorBtn = new HTMLBtn(Intl.intl("Edit"));
		topDoorBtn.addActionListener(topDoorAct);
		addConnection(topDoorAct);
		
		SelectionEditorPanel$CorridorDoorAction botDoorAct =
				new SelectionEditorPanel$CorridorDoorAction(this, Intl.intl("Bottom Door Properties"), EgressCorridor.BOTTOM_DOOR);
		HTMLBtn botDoorBtn = new HTMLBtn(Intl.intl("Edit"));
		botDoorBtn.addActionListener(botDoorAct);
		addConnection(botDoorAct);
			
		GridBagHelper hlpr = new GridBagHelper(this);
		hlpr.rowSpace = 1;
		
		// The width row is given explicit label text and the property's description, while the two
		// door rows build their labels from the property alone.
		hlpr.addRow(SelectionEditorPanel.lblOverride(this, Intl.intl("Width:"), EgressCorridor.WIDTH.desc,
				EgressCorridor.WIDTH), dimFld);
		hlpr.addRow(SelectionEditorPanel.lblOverride(this, EgressCorridor.TOP_DOOR), topDoorBtn, 0);
		hlpr.addRow(SelectionEditorPanel.lblOverride(this, EgressCorridor.BOTTOM_DOOR), botDoorBtn, 0);
	}
}
