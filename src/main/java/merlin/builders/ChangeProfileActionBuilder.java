/*
 * Builds a change-profile action from the distribution the panel holds at the moment of each call.
 * It has no state to reset and is always valid, and its name and must-be-last flag come from a
 * freshly created action.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.gui.behaviors.NewChangeProfilePnl;

public class ChangeProfileActionBuilder extends ABehaviorActionBuilder {
	private NewChangeProfilePnl d_changeProfilePnl;

	public ChangeProfileActionBuilder(MerlinData data, NewChangeProfilePnl changeProfilePnl ) {
		super(data);
		d_changeProfilePnl = changeProfilePnl;
	}

	@Override
	protected IBehaviorAction create(MerlinData data) {
        return new ChangeProfile( d_changeProfilePnl.getDistribution() );
	}

	@Override
	protected void reset() {
		
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	protected String getName(MerlinData data) {
		return create( data).getName();
	}

	@Override
	protected boolean mustBeLast(MerlinData data) {
		return create( data ).mustBeLast();
	}

}
