/*
 * Creates the five queue editor sections once and hands out the same instances through its
 * getters, so callers can place them in a larger editor. The action array passed in goes unchanged
 * to the add-element section, which reads its entries at the three index constants declared here.
 */
package merlin.mv.gui.queues;

import merlin.data.MerlinData;
import merlin.mv.gui.SelectionEditorPanel$EditorPanel;

import thunderheadeng.gui.guiAction;

public class QueueObjectPanel
{
	private final SelectionEditorPanel$EditorPanel d_queuePnl;
	private final SelectionEditorPanel$EditorPanel d_queueProps;
	private final SelectionEditorPanel$EditorPanel d_addQElemPnl;
	private final SelectionEditorPanel$EditorPanel d_queueServicePnl;
	private final SelectionEditorPanel$EditorPanel d_queuePathPnl;

	public QueueObjectPanel( MerlinData data, guiAction[] queueActions )
	{
		d_queuePnl = new QueueObjectPanel$QueueObjectSect();
		d_queueProps = new QueueObjectPanel$QueuePropertySect( data );
		d_addQElemPnl = new QueueObjectPanel$AddQueueElementSect( queueActions );
		d_queueServicePnl = new QueueObjectPanel$QueueServiceEditSect();
		d_queuePathPnl = new QueueObjectPanel$QueuePathEditSect( data );
	}
	
	public SelectionEditorPanel$EditorPanel getQueueInfoPnl()
	{
		return d_queuePnl;
	}
	
	public SelectionEditorPanel$EditorPanel getQueuePropPnl()
	{
		return d_queueProps;
	}
	
	public SelectionEditorPanel$EditorPanel getAddQueueElemPnl()
	{
		return d_addQElemPnl;
	}
	
	public SelectionEditorPanel$EditorPanel getQueueServiceEditPnl()
	{
		return d_queueServicePnl;
	}
	
	public SelectionEditorPanel$EditorPanel getQueuePathEditPnl()
	{
		return d_queuePathPnl;
	}
	
	/**
	 * These indices fix the order the queueActions array must follow: add service, then add path,
	 * then add node.
	 */
	public final static int s_addServIx = 0;
	public final static int s_addPathIx = 1;
	public final static int s_addNodeIx = 2;
}
