package merlin.builders;

import java.awt.Component;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.util.MerlinProps;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * This abstract class is intended to provide a basic implementation for adding queue elements.
 * General workflow is that the AQueueElementBuilder persists as the "create" action for a given
 * {@link IQueueElement} is opened, then {@link #commit(Component)} or {@link #cancel()} is called.
 * 
 */
public abstract class AQueueElementBuilder extends MerlinProps implements IEventObserver
{
	/** false property; current queue has been changed. */
	public static final Object	QUEUE_CHANGED	= "AQueueElementBuilder.QUEUE_CHANGED"; //$NON-NLS-1$
	
	/** create-type property; intended commited event. */
	public static final Object	COMMITTED			= "AQueueElementBuilder.COMMITTED";		//$NON-NLS-1$
	
	/** create-type property; intended cancelled event. */
	public static final Object	CANCELLED			= "AQueueElementBuilder.CANCELLED";		//$NON-NLS-1$
	
	/** true property; fired when this element has valid instantiation parameters. */
	public static final Object	VALIDITY			= "AQueueElementBuilder.VALID";			//$NON-NLS-1$
	
	/**
	 * Protected so subclasses can read the model directly.
	 */
	protected final MerlinData	d_data;
	
	/* package */QueueObject		d_currQueue;
	/* package */IQueueElement	d_elem;
	/* package */QueuePathNode	d_node;
	
	/**
	 * Creates a new {@link IQueueElement} using this builder's data. The method does not check for nor
	 * commit prerequisite actions (e.g., the {@link#d_node} hierarchy).
	 * 
	 * @return A newly instantiated {@link IQueueElement}
	 */
	protected abstract IQueueElement create();
	
	/**
	 * Resets the contents of this builder. All data is cleared, no listeners are modified. Fires no
	 * property changes.
	 */
	protected abstract void reset();
	
	/**
	 * Creates a new AQueueElementBuilder.
	 * 
	 * @param data
	 *          {@link MerlinData} that is going to be used to generate the element.
	 */
	public AQueueElementBuilder( final MerlinData data )
	{
		d_data = data;
		
		/* must observe events in order to track the current queue */
		SelectionObserver.add( this, QueueObject.class, IQueueElement.class );
	}
	
	@Override
	public void update( final Events events )
	{
		// Any other selection leaves queue, element and node null, which clears the target.
		QueueObject currQueue = null;
		IQueueElement element = null;
		QueuePathNode node = null;
		if( d_data.selection.isExclusive( QueueObject.class ) )
		{
			currQueue = d_data.selection.getSelected( QueueObject.class ).iterator().next();
		}
		else if( d_data.selection.isExclusive( QueuePath.class, QueueService.class ) )
		{
			element = d_data.selection.getSelected( IQueueElement.class ).iterator().next();
			currQueue = (QueueObject) d_data.hierarchy.getParent( element );
		}
		else if( d_data.selection.isExclusive( QueuePathNode.class ) )
		{
			node = d_data.selection.getSelected( QueuePathNode.class ).iterator().next();
			// A selected node gives its path as the element and the path's parent as the queue.
			element = (IQueueElement) d_data.hierarchy.getParent( node );
			currQueue = (QueueObject) d_data.hierarchy.getParent( element );
		}
		setCurrentQueue( currQueue, element, node );
	}
	
	/**
	 * Immediately sets the desired queue and insertion location. The method is thread safe.
	 * 
	 * @param currentQueue
	 *          queue that the new {@link IQueueElement} will be added to
	 * @param insertAfterElem
	 *          element after which a new {@link IQueueElement} will be committed. If null, the element
	 *          is committed as the last child of currentQueue
	 * @param node
	 *          if the new {@link IQueueElement} will be added to a {@link QueuePath}, then this is the
	 *          node within insertAfterElem after which it will be placed. Otherwise, null.
	 */
	protected void setCurrentQueue( final QueueObject currentQueue, final IQueueElement insertAfterElem, final QueuePathNode node )
	{
		// When the lock fails the previous target stays and QUEUE_CHANGED is not fired.
		if( !lock() )
		{
			return;
		}
		d_currQueue = currentQueue;
		d_elem = insertAfterElem;
		d_node = node;
		firePropChanged( QUEUE_CHANGED );
		release();
	}
	
	/**
	 * Retrieves the currently set {@link QueueObject}. Intended to be used by subclasses to figure out
	 * which queue to add to (must call
	 * {@link AddObject#add(MerlinData, Tree, int, java.util.Collection)}.
	 * 
	 * @return currently set queue, or null if none exists
	 */
	public QueueObject getCurrentQueue()
	{
		return d_currQueue;
	}
	
	/**
	 * Retrieves the currently set {@link IQueueElement}. Intended to be used by subclasses to figure
	 * out which queue to add to (must call
	 * {@link AddObject#add(MerlinData, Tree, int, java.util.Collection)}.
	 * 
	 * @return currently set element, or null if none set
	 */
	public IQueueElement getInsertAfterElem()
	{
		return d_elem;
	}
	
	/**
	 * Retrieves the currently set {@link QueuePathNode}. Intended to be used by subclasses that are
	 * inserting to {@link QueuePath}s to figure out which node to insert to.
	 * 
	 * @return currently set node, or null if the current element is not a {@link QueuePath} or if no
	 *         queue is set
	 */
	public QueuePathNode getInsertAfterNode()
	{
		return d_node;
	}
	
	/** Cancels the selection operation. Calling this method fires {@link #CANCELLED}. */
	public void cancel()
	{
		reset();
		
		firePropChanged( CANCELLED );
	}
	
	/**
	 * Recomputes and returns this builder's validity.
	 * 
	 * @return True if this builder's data is valid and can be committed, false otherwise
	 */
	public abstract boolean isValid();
	
	/**
	 * Commits the {@link IQueueElement} currently stored in this builder. Calling this method fires
	 * {@link #COMMITTED}. The element returned by {@link #create()} will be inserted into the current
	 * queue, and the builder is reset.
	 * 
	 * @param owner
	 *          Component for which this method is being called (usually a dialog)
	 */
	public void commit( final Component owner )
	{
		// Precondition: a queue must already be targeted.
		assert d_currQueue != null;
		
		if( !isValid() )
		{
			return;
		}
		
		// The element is built here, before the op runs and outside the write lock.
		final IQueueElement element = create();
		
		UIHook.run( owner, "AQueueElementBuilder.commit", new AMerlinOp() //$NON-NLS-1$
		{
			@Override
			public void run( final MerlinApp app, final MerlinData data )
			{
				try( final WriteLock lock = data.lockWrite() )
				{
					/* set up undo */
					Undo.begin( Intl.intl( "Add Queue Element" ) ); //$NON-NLS-1$
					
					/* commit the data */
					if( element instanceof QueuePathNode )
					{
						// Adding a node requires the target element to be a QueuePath. Any other
						// type makes this cast throw ClassCastException.
						final QueuePath path = (QueuePath)d_elem;
						final QueuePathNode node = d_node;
						// The index ends one past the matching node. Example: nodes a, b, c with b
						// targeted gives index 2, between b and c. A null or missing node gives 3,
						// which appends.
						int index = 0;
						for( final QueuePathNode n : path.getMembers( QueuePathNode.class ) )
						{
							++index;
							if( n == node )
							{
								break;
							}
						}
						AddObject.add( data, path, index, (QueuePathNode)element );
					}
					else
					{
						// The same counting is used here: a null insert-after element gives the
						// member count, so the element is appended last.
						final IQueueElement elem = d_elem;
						int index = 0;
						for( final IQueueElement e : d_currQueue.getMembers( IQueueElement.class ) )
						{
							++index;
							if( e == elem )
							{
								break;
							}
						}
						AddObject.add( data, d_currQueue, index, element );
					}
					
					/* complete undo */
					Undo.end( data );
				}
				
				/* clear this data */
				reset();
			}
		}, 4 );
		
		// Fired once UIHook.run returns, whatever the op did.
		firePropChanged( COMMITTED );
	}
}
