/*
 * Builds a one-row editor for a queue service's PROP_TIME value, shown in a compact
 * distributed-value panel, tied to that property by a curve connection and labelled by
 * lblOverride.
 */
package merlin.mv.gui.queues;

import merlin.data.egress.scripting.queues.QueueService;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.SelectionEditorPanel$CurveConn;
import merlin.mv.gui.SelectionEditorPanel$EditorPanel;

import thunderheadeng.gui.GridBagHelper;

/**
 * Editor panel for a QueueService
 */
class QueueObjectPanel$QueueServiceEditSect extends SelectionEditorPanel$EditorPanel
{	
	private static final long serialVersionUID = -8909820651890573265L;
	
	public QueueObjectPanel$QueueServiceEditSect()
	{	
		CompactDistributedValPnl procVal = new CompactDistributedValPnl( QueueService.PROP_TIME.getNameWithColon(), 1 );
		// The selection reaches the panel only through this connection.
		addConnection( new SelectionEditorPanel$CurveConn<>( QueueService.PROP_TIME, procVal ) );
		
		GridBagHelper gbh = new GridBagHelper( this );
		gbh.rowSpace = 1;
		gbh.addRow( new Object[] {SelectionEditorPanel.lblOverride( this, QueueService.PROP_TIME ), procVal } );
	}
}
