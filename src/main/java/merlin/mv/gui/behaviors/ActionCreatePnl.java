package merlin.mv.gui.behaviors;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;

/**
 * Standard panel which shows a "Create" button, and a "Cancel" button.
 * The "Create" button is disabled if the properties are invalid.
 */
public class ActionCreatePnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;
	private final JButton d_createBtn = new JButton(ANewBehaviorActionPnl.CREATE);
	
	public ActionCreatePnl()
	{
		super(ABehaviorActionBuilder.VALIDITY);
		// These clicks have no null guard, so properties must be attached before either button is
		// usable.
		d_createBtn.addActionListener((l) -> props().commit(d_createBtn));
		JButton cancelBtn = new JButton(Intl.intl("Cancel"));
		cancelBtn.addActionListener((l) -> props().cancel());
		
		GridBagHelper helper = new GridBagHelper(this, false);
		helper.addRow(d_createBtn);
		helper.addRow(cancelBtn);
	}
	
	@Override
	protected void updateFromProps(T props)
	{
		// Create is enabled only while the builder reports itself valid.
		d_createBtn.setEnabled(props.isValid());
	}
}
