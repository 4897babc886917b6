/*
 * Editor section for a Wait node. A compact distributed-value panel is connected to the TIME
 * property through a curve connection. The layout places the shared wait action mode controls
 * above the labelled wait time row.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.egress.scripting.Wait;
import merlin.gui.stat.CompactDistributedValPnl;

import thunderheadeng.gui.GridBagHelper;

/**
 * Section for editing {@link merlin.data.egress.scripting.Wait} nodes
 */
class SelectionEditorPanel$WaitSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 905883487856915979L;

	public SelectionEditorPanel$WaitSect()
	{
		CompactDistributedValPnl timePnl = new CompactDistributedValPnl(Intl.intl("Wait Time:"), 1);
		addConnection(new SelectionEditorPanel$CurveConn<>(Wait.TIME, timePnl));
		
		GridBagHelper gbh = new GridBagHelper(this);
		
		SelectionEditorPanel.addWaitActionMode(this, gbh);

		gbh.addRow(SelectionEditorPanel.lblOverride(this, Wait.TIME), timePnl, 1.0, 0);
	}
}
