/*
 * Holds the Create and Cancel buttons for a queue element builder. Create is enabled only while
 * the builder reports itself valid, which updateFromProps refreshes.
 */
package merlin.mv.gui.queues;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;

/*
 * Display the commit/cancel buttons for interacting with the queue builder
 */
public class QueueElemCreatePnl<T extends AQueueElementBuilder> extends APropEditPanel<T>
{

	private static final long serialVersionUID = -3959659499259117783L;

	private final JButton d_createBtn;
	
	public QueueElemCreatePnl()
	{
		super(AQueueElementBuilder.VALIDITY);
		
		d_createBtn = new JButton(Intl.intl("Create"));
		// Create passes its own button to commit, while Cancel calls cancel with no argument.
		d_createBtn.addActionListener((_evt) -> props().commit(d_createBtn));
		
		JButton cancelBtn = new JButton(Intl.intl("Cancel"));
		cancelBtn.addActionListener((_evt) -> props().cancel());
		
		GridBagHelper helper = new GridBagHelper(this, false);
		helper.addRow(d_createBtn);
		helper.addRow(cancelBtn);
	}
	
	@Override
	protected void updateFromProps(T props) { d_createBtn.setEnabled(props.isValid());	}

}
