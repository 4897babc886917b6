package merlin.mv.gui.queues;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.mv.gui.SelectionEditorPanel$EditorPanel;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Base class for queue-related editor panel sections
 */
abstract class QueueObjectPanel$AQueueSect extends SelectionEditorPanel$EditorPanel
{
   private static final long serialVersionUID = 2455527731919202073L;
	
	////////////////////////////////////////////////
	// bind methods
	////////////////////////////////////////////////	
   
   /**
    * Finds all the selected queue objects and queue elements.  The criteria for queue obj and queue elements selection is:
    * 1.  Includes all selected QueuePaths and QueueServices
    * 2.  Includes all selected QueuePathNode objs and their parent elements
    * 3.  Includes all selected QueueObjects and the QueueObjects that are parents of the queue elements 
    */
	@Override
	public void bind( Collection< ICompElement > objs )
	{
		// 1. filter all the queue path nodes
		final MerlinData data = MerlinApp.getApp().getData();
		// Kept as a field so getQueuePathNode can return the first selected node.
		d_pathNodes = theUtil.filter( objs, QueuePathNode.class );

		// 1.a: Filter the services and paths, after which we will add the parent
		// queue elements of the filtered nodes so we have a single editor ready
		// to edit them all at once:
		final Set< IQueueElement > qElems = new LinkedHashSet<>(theUtil.filter( objs, QueuePath.class ));
		qElems.addAll(theUtil.filter(objs, QueueService.class ));
		
		// 2.  Add to the list of queue elements, all the nodes' parent objects.
		for(QueuePathNode node : d_pathNodes)
		{
			// The cast assumes the hierarchy parent of every path node is a queue element. Several
			// nodes with the same parent add that parent only once.
			qElems.add((IQueueElement)(data.hierarchy.getParent( node )));
		}
		d_qElems = qElems;
	
		// 3.  add to the list of d_queues, all the selected queues and the parents of
		//	the queue elements
		final Set<QueueObject> queues = new LinkedIdentityHashSet<>(theUtil.filter(objs,  QueueObject.class));
		for(IQueueElement qElem : d_qElems)
		{
			// The cast assumes the parent of every queue element is a QueueObject.
			queues.add((QueueObject) (MerlinApp.getApp().getData().hierarchy.getParent( qElem )));
		}
		d_queues = queues;
		
		// The base class is bound to the collected queues, not to the raw selection. updateBinding
		// still receives the original objects.
		super.bind( (Collection) d_queues );
		
		updateBinding( objs );
	}
	
	/** all queue objects that are currently bound and displayed by the panel */
	protected Collection< QueueObject > d_queues;
	/** all queue-elements (paths, services) that are currently bound and displayed by the panel */
	protected Collection< IQueueElement > d_qElems;
	/**
	 * Selected path nodes, as filtered in bind.
	 */
	protected Collection< QueuePathNode > d_pathNodes;
	
	/**
	 * Returns the first queue in iteration order, or null when none is bound.
	 */
	protected QueueObject getQueue()
	{
		return d_queues.isEmpty() ? null : d_queues.iterator().next();
	}
	
	protected IQueueElement getQueueElem()
	{
		return d_qElems.isEmpty() ? null : d_qElems.iterator().next();
	}

	protected QueuePathNode getQueuePathNode()
	{
		return d_pathNodes.isEmpty() ? null : d_pathNodes.iterator().next();
	}
	
	/**
	 * Update any controls after the d_queues field has been updated.
	 */
	protected void updateBinding( Collection< ICompElement > objs )
	{
		// nop
	}
}
