/*
 * Builds the panel for a change-profile action whose target is a distribution over occupant
 * profiles, edited in a DistributionEditor. ProfileDistributionPnl creates that editor and stores
 * it in the owner's field. updateFromProps, activate and getDistribution all depend on it being
 * set first. activate commits through create when editValue returns true, and cancels otherwise.
 */
package merlin.mv.gui.behaviors;

import java.util.Collections;

import merlin.Intl;
import merlin.builders.ChangeProfileActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.stat.IUrn;

public class NewChangeProfilePnl extends ANewBehaviorActionPnl<ChangeProfileActionBuilder>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned by ProfileDistributionPnl's constructor and null before that section is added.
	 */
	DistributionEditor<OccProfile> d_profileDistEd;
	
	public NewChangeProfilePnl(MerlinData data)
	{
		super();
		
		addSection(new BehaviorPnl<ChangeProfileActionBuilder>());
		addSeparator();
		addSection(new ProfileDistributionPnl(this, data));
		addSeparator();
		addSection(new ActionCreatePnl<>());
	}
	
	@Override
	protected void updateFromProps(ChangeProfileActionBuilder props)
	{
		// The data's NO_CHANGE profile is offered as the one extra object, then updateAvailable
		// refreshes the choices.
		d_profileDistEd.setExtraObjs((d) -> Collections.singleton(d.profiles.NO_CHANGE));
		d_profileDistEd.updateAvailable();
	}
	
	@Override
	public void activate()
	{
		// create commits the builder only when props() is non-null; cancel has the same guard.
		if (d_profileDistEd.editValue())
		{
			create();
		}
		else
		{
			cancel();
		}
	}

	@SuppressWarnings("unchecked")
	public IUrn<OccProfile> getDistribution()
	{
		return (IUrn<OccProfile>) d_profileDistEd.getValue();
	}

	public static class ProfileDistributionPnl extends APropEditPanel<ChangeProfileActionBuilder>
	{
		private static final long serialVersionUID = 1L;
		final NewChangeProfilePnl owner;

		public ProfileDistributionPnl(NewChangeProfilePnl owner, MerlinData data)
		{
			super();
			this.owner = owner;
			this.owner.d_profileDistEd = new DistributionEditor<>(data, Intl.intl("Target Profiles"), data.profiles, OccProfile.class, null);
			// Button 1 is relabeled Create.
			this.owner.d_profileDistEd.setButtonLabel(1, ANewBehaviorActionPnl.CREATE);
			
			GridBagHelper helper = new GridBagHelper(this);
			helper.addRow(Intl.intl("Target Profiles:"), this.owner.d_profileDistEd);
		}
	}
}
