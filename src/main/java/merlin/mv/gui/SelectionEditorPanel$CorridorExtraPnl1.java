/*
 * Builds the first extra corridor panel with one GridBagHelper, in this order: a refuge checkbox
 * tied to the refuge-area property and tagged SAFE, a speed-modifier row, then a capacity row.
 */
package merlin.mv.gui;

import merlin.data.PredefTags;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$CorridorExtraPnl1 extends SelectionEditorPanel$EditorPanel
{
	private static final long serialVersionUID = -1516979897630973821L;

	public SelectionEditorPanel$CorridorExtraPnl1() {
		GridBagHelper hlpr = new GridBagHelper(this);
		hlpr.rowSpace = 1;
				
		SelectionEditorPanel.addRefugeCheckbox(this, hlpr, IEgressComp.REFUGE_AREA, PredefTags.SAFE.name);
		
		// speed multiplier - override
		SelectionEditorPanel.addSpeedModifier(this, hlpr);
		SelectionEditorPanel.addCapacityEditor(this, hlpr);
	}
}
