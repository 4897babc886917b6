/*
 * Post-steer operation that copies a target profile onto the occupant, applying only the
 * properties the filter accepts. It then records that profile as the occupant's parent,
 * reinitializes its vehicle and marks it modified at the current sim time.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.Steer$IPostOp;

import java.util.Random;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet;

class ChangeProfileGoal$ChangeProfileOp implements Steer$IPostOp {
	private static final long serialVersionUID = 1L;

	public final OccProfileSim target;
	public final Predicate<Object> propFilter;

	public ChangeProfileGoal$ChangeProfileOp(OccProfileSim target, Predicate<Object> propFilter) {
		this.target = target;
		this.propFilter = propFilter;
	}

	@Override
	public void accept(KB kb, OccAgent actor) {
		target.applyToOcc(actor.getOcc(), new Random(), actor.getOcc().rseed, prop -> {
			// For an IPropertySet.Prop the filter is tested on its key, and for anything else on
			// the object itself, so key-based filters such as UI_PROP_FILTER apply.
			Object key = prop;
			if(prop instanceof IPropertySet.Prop){
				final IPropertySet.Prop p = (IPropertySet.Prop)prop;
				key = p.key;
			}

			return propFilter.test(key);
		}, kb);
		actor.getOcc().parentProfile = target;
		actor.initVehicle(kb);
		actor.markModified(kb.getCurrentSimTime());
	}
}
