/*
 * Builds a change-behavior action from the distribution the panel holds at the moment of each
 * call. It has no state to reset and is always valid, and its name and must-be-last flag come from
 * a freshly created action.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.gui.behaviors.NewChangeBehaviorPnl;

public class ChangeBehaviorActionBuilder extends ABehaviorActionBuilder {
	private NewChangeBehaviorPnl d_changeBehaviorPnl;

	public ChangeBehaviorActionBuilder(MerlinData data, NewChangeBehaviorPnl changeBehaviorPnl) {
		super(data);
		d_changeBehaviorPnl = changeBehaviorPnl;
	}

	@Override
	protected IBehaviorAction create( MerlinData data ) {
        return new ChangeBehavior( d_changeBehaviorPnl.getDistribution() );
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
		return create( data ).getName();
	}

	@Override
	protected boolean mustBeLast(MerlinData data) {
        return create( data ).mustBeLast();
	}

}
