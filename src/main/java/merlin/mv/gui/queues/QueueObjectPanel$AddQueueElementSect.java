/*
 * Offers a labelled drop-down button for adding queue elements, with choices that depend on the
 * single selected object. The constructor picks the add-service, add-path and add-node actions out
 * of the passed action array by the indices fixed in QueueObjectPanel and records each action's
 * tooltip. After every bind, updateBinding disables the section unless exactly one object is
 * selected, then lists only the actions that fit that object's type, and finally re-enables every
 * action with its recorded tooltip.
 */
package merlin.mv.gui.queues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.Action;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiLabel;

class QueueObjectPanel$AddQueueElementSect extends QueueObjectPanel$AQueueSect
{
	private static final long serialVersionUID = -1016560368548757555L;
	
	private final guiAction[] d_actions;
	private final DropDownButton d_button;
	private final guiLabel d_addLbl;
	/**
	 * Tooltips captured at construction, keyed by action, used to restore each action's
	 * SHORT_DESCRIPTION on every rebinding.
	 */
	private final Map< guiAction, String > d_actionToShortDesc;
	
	private final guiAction d_addServAction;
	private final guiAction d_addPathAction;
	private final guiAction d_addNodeAction;
	
	public QueueObjectPanel$AddQueueElementSect( guiAction[] actions )
	{			
		d_actions = actions;
		// The array must hold at least three actions, in the order of s_addServIx, s_addPathIx and
		// s_addNodeIx; a shorter array throws here.
		d_addServAction = d_actions[ QueueObjectPanel.s_addServIx ];
		d_addPathAction = d_actions[ QueueObjectPanel.s_addPathIx ];
		d_addNodeAction = d_actions[ QueueObjectPanel.s_addNodeIx ];

		d_button = new DropDownButton( actions );
		
		d_actionToShortDesc = new HashMap<>( actions.length );
		Arrays.stream( actions ).forEach(
				a -> d_actionToShortDesc.put( a, (String)a.getValue( Action.SHORT_DESCRIPTION ) ) );

		GridBagHelper gbh = new GridBagHelper( this );
		gbh.rowSpace = 1;
		
		d_addLbl = new guiLabel( Intl.intl( "Add Element:" ) );
		
		gbh.addRow( new Object[] { d_addLbl, d_button } );
	}
	
	@Override
	protected void updateBinding( Collection< ICompElement > objs )
	{
		super.updateBinding( objs );
							
		setEnabled( shouldEnable( objs ) );
		// Returning while disabled also keeps the iterator call below from running on an empty
		// selection.
		if( ! isEnabled() ) return;
		
		final ICompElement firstObj = objs.iterator().next();
		
		// if there is only one object, and that one is a queue or a service, then you can add a service or a path
		
		final boolean isObjSingle = objs.size() == 1;
		final List< guiAction > availableActions = new ArrayList<>();
		// For example, a single QueuePath offers all three actions, while a single QueuePathNode
		// offers only add-node.
		if( isObjSingle )
		{	
			if( firstObj instanceof QueueObject || firstObj instanceof QueueService )
			{	
				availableActions.add( d_addServAction );
				availableActions.add( d_addPathAction );
			}
			else if( firstObj instanceof QueuePath )
			{	
				availableActions.add( d_addServAction );
				availableActions.add( d_addPathAction );
				availableActions.add( d_addNodeAction ); 
			}
			else if( firstObj instanceof QueuePathNode )
			{	
				availableActions.add( d_addNodeAction );  // you can add a node upstream of the existing node 
			}
		}
		// Any other object type leaves the list empty, so the button offers nothing.
		d_button.updateAvailableActions( availableActions );
		
		// enable all actions and restore their original tooltips
		Stream.of( d_actions ).forEach( a -> {
			// Every action in the array is re-enabled here, including those not offered above.
			a.setEnabled( true );
			a.putValue( Action.SHORT_DESCRIPTION, d_actionToShortDesc.get( a ) );
		} );
	}
	
	private boolean shouldEnable( final Collection<ICompElement> objs )
	{
		return objs.size() == 1; // use our single object
	}
}
