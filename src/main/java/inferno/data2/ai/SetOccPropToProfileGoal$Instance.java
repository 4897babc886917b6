/*
 * Runs a SetOccPropToProfileGoal as an immediate goal instance. Its steering pairs MaintainVel
 * with a ChangePropOp post-operation through PostOpSteeringBehavior, and that op applies the
 * profile value to the agent.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

public class SetOccPropToProfileGoal$Instance<T> implements IImmediateGoalInstance {

    private static final long serialVersionUID = 1L;
    private SetOccPropToProfileGoal<T> setOccPropGoal;

    public SetOccPropToProfileGoal$Instance(SetOccPropToProfileGoal<T> setOccPropGoal) {
        this.setOccPropGoal = setOccPropGoal;
    }

    @Override
    public IIdleGoal getGoal() {
        return this.setOccPropGoal;
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
        // Each call builds a new behavior and a new op. Both refer to the same goal, so the op
        // reads the goal's prop at the time it runs.
        return new PostOpSteeringBehavior(
                new MaintainVel(),
                new SetOccPropToProfileGoal$ChangePropOp<>(this.setOccPropGoal));
    }

}
