/*
 * Shows, read-only, the queue a new element will be added to and the element it will be inserted
 * after, both read from an AQueueElementBuilder each time updateFromProps runs.
 */
package merlin.mv.gui.queues;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;

/*
 * Display any common properties for queue element builders (e.g. what queue they're being added to + what the 
 * predecessor element is)
 */
public class NewQueueElemPnl<T extends AQueueElementBuilder> extends APropEditPanel<T>
{

	private static final long serialVersionUID = -2570880658525122989L;
	
	private final guiTextField d_queueFld, d_elemFld;
	private final guiLabel d_elemLbl;
	
	public NewQueueElemPnl()
	{
		super(AQueueElementBuilder.QUEUE_CHANGED);
		
		d_queueFld = initValueField(new guiTextField());
		d_queueFld.setEditable(false);
		d_queueFld.setColumns(9);
		
		//elem fld is only visible if the "predecessor" is not null
		d_elemFld = initValueField(new guiTextField());
		d_elemFld.setEditable(false);
		d_elemFld.setColumns(9);
		
		d_elemLbl = new guiLabel(Intl.intl("Insert After:"));
		
		GridBagHelper helper = new GridBagHelper(this);
		helper.rowSpace = 6;
		helper.addRow(Intl.intl("Add to Queue:"), d_queueFld);
		helper.addRow(d_elemLbl, d_elemFld);
		
	}

	@Override
	protected void updateFromProps(T builder)
	{
		
		QueueObject q = builder.getCurrentQueue();
		// With no current queue nothing is changed, so both fields keep whatever they showed
		// before.
		if(q != null)
		{
			d_queueFld.setValue(q.getName());
			
			IQueueElement pred = builder.getInsertAfterElem();

			// The label and field are hidden together when there is no predecessor, and the field
			// text is replaced only when one exists, so a hidden field may still hold an older
			// name.
			d_elemLbl.setVisible(pred != null);
			d_elemFld.setVisible(pred != null);
			if(pred != null)
				d_elemFld.setValue(pred.getName());

		
		}

	}

}
