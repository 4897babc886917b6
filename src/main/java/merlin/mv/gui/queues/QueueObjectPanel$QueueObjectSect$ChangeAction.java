package merlin.mv.gui.queues;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IQueueElement;

/**
 * Implements {@link ActionListener} for the <code>&lt;--</code> and 
 * <code>--&gt;</code> buttons used to change the selected element
 * that is a member of the selected QueueObject.
 * 
 */
class QueueObjectPanel$QueueObjectSect$ChangeAction implements ActionListener	{

    /**
     * The section whose bound queue and element are stepped through.
     */
    final QueueObjectPanel$QueueObjectSect sect;
    private final int direction;
    
    /**
     * Constructor 
     * @param dlog - a QueueObjectSect instance
     * @param direction - either -1 or 1.
     * If direction == +1, the next element in index order of the selected QueueObject is selected;
     * if direction == -1, the previous one is selected.
     */
	public QueueObjectPanel$QueueObjectSect$ChangeAction(QueueObjectPanel$QueueObjectSect dlog, int direction)	{
		super();
		
		this.sect = dlog;
		this.direction = direction;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed( ActionEvent ae )	{
		// Preconditions:
		// Currently selected element is at the index elemIx of the queue members
		
		int newElemIx = sect.getElemIx() + direction;
		// A step out of range is ignored. For example, at index 0 with direction -1, newElemIx is
		// -1 and nothing happens. When getElemIx returns -1 and direction is +1, the first element
		// is selected.
		if( newElemIx < 0 || newElemIx >= sect.getQueue().getMembers().size() ) 
			return;

		// The range check counts all members, but this lookup counts only IQueueElement members,
		// so it can return null.
		final IQueueElement newQElem = sect.getQueueElement( newElemIx );
		
		if(newQElem == null)
		{
			// should never get here; nothing should happen.
			return; 
		}
		
		// create undo entry
		final MerlinData theData = MerlinApp.getApp().getData();
		// The selection change is wrapped in an undo entry that restores the previous selection.
		// Begin and end must stay paired with no return between them.
		Undo.begin( Intl.intl( "Select Next Queue Object" ) );
		Undo.insertUndoEntry_restoreSelection( theData );
		
		// now change the selection to the new object
		theData.selection.set( newQElem );
		
		Undo.end( theData );
	}
}
