/*
 * Editor section for a WaitUntil node. A WaitUntilSrcPnl is tied to TIME_SOURCE through a
 * WaitConn, which writes only non-null values, with an undo entry, and skips values its component
 * reports as invalid. The shared wait action mode controls sit above the labelled row.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.egress.scripting.WaitUntil;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;

import thunderheadeng.gui.GridBagHelper;

/**
 * Section for editing {@link WaitUntil} nodes
 */
class SelectionEditorPanel$WaitUntilSect extends SelectionEditorPanel$EditorPanel {

	private static final long serialVersionUID = -9111400939967609919L;

	public SelectionEditorPanel$WaitUntilSect()
	{
		WaitUntilSrcPnl pnl = new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));
		addConnection(new SelectionEditorPanel$WaitConn<>(WaitUntil.TIME_SOURCE, pnl));
		
		GridBagHelper gbh = new GridBagHelper(this);
		
		SelectionEditorPanel.addWaitActionMode(this, gbh);

		gbh.addRow(SelectionEditorPanel.lblOverride(this, WaitUntil.TIME_SOURCE), pnl);
	}
}
