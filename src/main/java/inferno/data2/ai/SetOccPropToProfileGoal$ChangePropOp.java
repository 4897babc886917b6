/*
 * Resets one occupant property to the value held by the occupant's parent profile, then refreshes
 * agent state that depends on that property. It works from the goal it is built with, whose prop
 * field names the property. The shape property also rebuilds the agent's vehicle. Properties
 * flagged AFFECTS_PATH mark the agent modified at the current simulation time.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$PropOption;
import inferno.sim.steering.Steer$IPostOp;

import java.util.Random;

import thunderheadeng.util.IPropertySet;

class SetOccPropToProfileGoal$ChangePropOp<T> implements Steer$IPostOp
{
    private static final long serialVersionUID = 1L;
    public final SetOccPropToProfileGoal<T> goal;

    public SetOccPropToProfileGoal$ChangePropOp(SetOccPropToProfileGoal<T> goal) {
        this.goal = goal;
    }
    @Override
    public void accept(KB kb, OccAgent agent) {
        // apply receives the occupant, a new Random built without a seed, the occupant's stored
        // seed for this property, the parent profile's value, and the KB. The casts rely on the
        // goal constructor's assertion that prop is an IPropertySet.Prop.
        this.goal.prop.apply(
                agent.getOcc(),
                new Random(),
                agent.getOcc().getSeed((IPropertySet.Prop) this.goal.prop),
                agent.getOcc().parentProfile.getProp(this.goal.prop),
                kb
                );
        // This is a reference comparison, so only the shared PROP_SHAPE constant re-initializes
        // the vehicle, and it does so after the new value is applied.
        if (this.goal.prop == OccProfileSim.PROP_SHAPE) {
            agent.initVehicle(kb);
        }
        if (this.goal.prop.testOption(OccProfileSim$PropOption.AFFECTS_PATH)) {
            agent.markModified(kb.getCurrentSimTime());
        }
    }
}
