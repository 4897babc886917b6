/*
 * Builds the panel for a change-behavior action whose target is a distribution over behaviors,
 * edited in a DistributionEditor. The nested BehaviorDistributionPnl creates that editor and
 * stores it in the owner's field. The owner's methods therefore rely on the constructor having
 * added that section. activate calls create when editValue returns true and cancel otherwise;
 * getDistribution returns the edited value.
 */
package merlin.mv.gui.behaviors;

import java.util.Collections;

import merlin.Intl;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

public class NewChangeBehaviorPnl extends ANewBehaviorActionPnl<ChangeBehaviorActionBuilder>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Package-visible so the nested panel can assign it; it is null until
	 * BehaviorDistributionPnl's constructor runs.
	 */
	DistributionEditor<Behavior> d_behaviorDistEd;
	
	public NewChangeBehaviorPnl(MerlinData data)
	{
		super();
		
		addSection(new BehaviorPnl<ChangeBehaviorActionBuilder>());
		addSeparator();
		addSection(new BehaviorDistributionPnl(this, data));
		addSeparator();
		addSection(new ActionCreatePnl<>());
	}
	
	@Override
	public void activate()
	{
		if (d_behaviorDistEd.editValue())
		{
			create();
		}
		else
		{
			cancel();
		}
	}

	@Override
	protected void updateFromProps(ChangeBehaviorActionBuilder props)
	{
		// The data's NO_CHANGE behavior is supplied as the single extra object before
		// updateAvailable refreshes the editor's choices.
		d_behaviorDistEd.setExtraObjs((d) -> Collections.singleton(d.behaviors.NO_CHANGE));
		d_behaviorDistEd.updateAvailable();
	}
	
	@SuppressWarnings("unchecked")
	public IUrn<Behavior> getDistribution()
	{
		return (IUrn<Behavior>) d_behaviorDistEd.getValue();
	}

	public static class BehaviorDistributionPnl extends APropEditPanel<ChangeBehaviorActionBuilder>
	{
		private static final long serialVersionUID = 1L;
		final NewChangeBehaviorPnl owner;

		public BehaviorDistributionPnl(NewChangeBehaviorPnl owner, MerlinData data)
		{
			super();
			this.owner = owner;
			this.owner.d_behaviorDistEd = new DistributionEditor<>(data, Intl.intl("Target Behaviors"),
					data.behaviors, Behavior.class, null);
			// Button 1 is relabeled with the same Create text ANewBehaviorActionPnl defines.
			this.owner.d_behaviorDistEd.setButtonLabel(1, ANewBehaviorActionPnl.CREATE);
			
			GridBagHelper helper = new GridBagHelper(this);
			helper.addRow(Intl.intl("Target Behaviors:"), this.owner.d_behaviorDistEd);
		}
	}
}
