/*
 * Shows the builder's current behavior name and, when there is one, the action the new action goes
 * after, in two read-only fields. updateFromProps reads both from the builder each time and shows
 * or hides the insert-after label and field together.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;

/**
 * Generic panel that displays the Current Behavior, and optionally the
 * Scripting Action after which the new action is inserted.
 */
public class BehaviorPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final guiTextField d_behaviorFld = initValueField(new guiTextField()); 
	private final guiTextField d_actionFld = initValueField(new guiTextField()); 
	private final guiLabel d_actionLbl;

	public BehaviorPnl()
	{
		super(ABehaviorActionBuilder.BEHAVIOR_CHANGED);
		d_behaviorFld.setColumns(9);
		d_actionFld.setColumns(9);
		// Both fields are display-only; the panel has no updateToProps, so nothing is written back
		// to the builder.
		d_behaviorFld.setEditable(false);
		d_actionFld.setEditable(false);
		
		d_actionLbl = new guiLabel(Intl.intl("Insert After:"));
		
		GridBagHelper helper = new GridBagHelper(this);
		helper.addRow(Intl.intl("Add to Behavior:"), d_behaviorFld);
		helper.addRow(d_actionLbl, d_actionFld);
	}
	
	@Override
	protected void updateFromProps(T props)
	{
		Behavior behavior = props.getCurrentBehavior();
		// With no current behavior nothing is touched: the fields keep their prior text and the
		// insert-after row keeps its prior visibility.
		if (behavior != null)
		{
			d_behaviorFld.setValue(behavior.getName());
			
			IBehaviorAction action = props.getInsertAfterAction();
			
			d_actionLbl.setVisible(action != null);
			d_actionFld.setVisible(action != null);
			if (action != null)
				d_actionFld.setValue(action.getName());
		}
	}
}
