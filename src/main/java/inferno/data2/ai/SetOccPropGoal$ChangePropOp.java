/*
 * Post-steering operation that writes a SetOccPropGoal's value into the occupant's profile, then
 * reinitializes the vehicle if the shape changed and marks the agent modified at the current sim
 * time if the property affects paths.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$PropOption;
import inferno.sim.steering.Steer$IPostOp;

import java.util.Random;

import thunderheadeng.util.IPropertySet;

class SetOccPropGoal$ChangePropOp<T> implements Steer$IPostOp {
	private static final long serialVersionUID = 1L;
	public final SetOccPropGoal<T> goal;

	public SetOccPropGoal$ChangePropOp(SetOccPropGoal<T> goal) {
		super();
		this.goal = goal;
	}

	/**
	 * Applies with a fresh Random plus the occupant's own stored seed for this property.
	 */
	@Override
	public void accept(KB kb, OccAgent agent) {
		// Make change.
		goal.prop.apply(agent.getOcc(), new Random(), agent.getOcc().getSeed((IPropertySet.Prop) goal.prop), goal.value, kb);
		// Special: change to shape => reinit vehicle.
		if (goal.prop == OccProfileSim.PROP_SHAPE)
			agent.initVehicle(kb);
		// Special: change to path => mark modified.
		if (goal.prop.testOption(OccProfileSim$PropOption.AFFECTS_PATH))
			agent.markModified(kb.getCurrentSimTime());
	}
}
