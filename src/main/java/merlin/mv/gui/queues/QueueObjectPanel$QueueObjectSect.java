package merlin.mv.gui.queues;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicArrowButton;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.mv.gui.SelectionEditorPanel$NamePropConnection;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Shows the name of the selected queue and of the selected queue element,
 * with buttons to step through the elements of the queue.
 */
public class QueueObjectPanel$QueueObjectSect extends QueueObjectPanel$AQueueSect	
{
    private final guiLabel d_queueLbl;
    private final guiLabel d_queueElemLbl;
    private final guiTextField d_queueFld;
    private final guiTextField d_queueElemFld;
    private final JButton d_leftBtn;
    private final JButton d_rightBtn;
    
	private static final long serialVersionUID = -8650270417389716294L;
	
	private final SelectionEditorPanel$NamePropConnection d_queueConn;
	private final SelectionEditorPanel$NamePropConnection d_queueElemConn;
	
	@SuppressWarnings("unchecked")
	public QueueObjectPanel$QueueObjectSect()
	{
		d_queueLbl = new guiLabel( Intl.intl( "Queue:" ) );
		d_queueFld = new guiTextField();
		// Both name fields share this 150-pixel width and keep their preferred height.
		Dimension textFieldSize = new Dimension( 150, d_queueFld.getPreferredSize().height );
		d_queueFld.setPreferredSize( textFieldSize );
		d_queueConn = new SelectionEditorPanel$NamePropConnection( d_queueFld );
		addConnection( d_queueConn );
		
		d_queueElemLbl = new guiLabel( Intl.intl( "Element:" ) );

		d_queueElemFld = new guiTextField();
		d_queueElemFld.setPreferredSize( textFieldSize );
		// Read-only at first; updateBinding switches it on when queue elements are bound.
		d_queueElemFld.setEditable( false );
		d_queueElemConn = new SelectionEditorPanel$NamePropConnection( d_queueElemFld );
		addConnection( d_queueElemConn );
		
		d_leftBtn = new BasicArrowButton( BasicArrowButton.WEST );
		d_rightBtn = new BasicArrowButton( BasicArrowButton.EAST );
		guiPanel arrowPnl = new guiPanel( new FlowLayout( FlowLayout.LEFT, 1, 0 ) );
		arrowPnl.add( d_leftBtn );
		arrowPnl.add( d_rightBtn );

		d_leftBtn.addActionListener( new QueueObjectPanel$QueueObjectSect$ChangeAction( this, -1 ) );
		d_rightBtn.addActionListener( new QueueObjectPanel$QueueObjectSect$ChangeAction( this, 1 ) );
		
		GridBagHelper gbh = new GridBagHelper( this );
		gbh.rowSpace = 1;
		gbh.addRow( new Object[] { d_queueLbl, d_queueFld, 2 } );
		gbh.addRow( new Object[] { d_queueElemLbl, d_queueElemFld, arrowPnl } );
	}

	@Override
	protected void updateBinding( Collection< ICompElement > objs )
	{
		super.updateBinding( objs );
		
		// Raw casts, because the connections bind to plain collections.
		d_queueConn.bind( (Collection)d_queues );
		d_queueElemConn.bind( (Collection)d_qElems );

		// only enable the name field if not editing a queue element
        d_queueFld.setEditable(d_qElems.isEmpty());
        
		// the element name field is editable and labelled only if queue elements are bound
        d_queueElemFld.setEditable( !d_qElems.isEmpty() );
        d_queueElemLbl.setVisible( !d_qElems.isEmpty() );
        
		// make visible the ascend/descend buttons if a single element of a single queue with several members is selected
		boolean isElemBtnVis = d_queues.size() == 1
							&& getQueue().getMembers().size() > 1
							&& d_qElems.size() == 1;
		d_leftBtn.setVisible( isElemBtnVis );
		d_rightBtn.setVisible( isElemBtnVis );
		if( isElemBtnVis )
		{	
			int elemIx = getElemIx();
			// When the element is not found (-1), the buttons keep their previous enabled state.
			if( elemIx >= 0 )
			{
				// For example, with 3 members and the element at index 2, left is enabled and
				// right is disabled.
				d_leftBtn.setEnabled( elemIx > 0 );
				d_rightBtn.setEnabled( elemIx < ( getQueue().getMembers().size() - 1 ) );
			}
		}		
	}
	
	/**
	 * Helper method to get the index of the bound queue element in the queue, or -1
	 */	
    final int getElemIx()
	{
		int ix = 0;
		for( IQueueElement elem : getQueue().getMembers( IQueueElement.class ) )
		{
			if( elem == getQueueElem() ) 
			{
				return ix;
			}
			ix++;
		}		
		return -1;
	}
    
    /**
     * Helper method to get the indexed element
     */
    final IQueueElement getQueueElement( int newElemIx )
    {    	
		int ix = 0;
		for( IQueueElement elem : getQueue().getMembers( IQueueElement.class ) )
		{
			if( ix == newElemIx )
				return elem;
			ix++;
				
		}
		return null;		
    }
}
