/*
 * Immediate instance of ChangeCounterGoal whose steering keeps the agent's velocity and then runs
 * a ChangeCounterOp, so the counter changes inside the steering step.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

public class ChangeCounterGoal$Instance implements IImmediateGoalInstance {
    static final long serialVersionUID = 1L;

    private ChangeCounterGoal changeCounterGoal;

    public ChangeCounterGoal$Instance(ChangeCounterGoal changeCounterGoal) {
        this.changeCounterGoal = changeCounterGoal;
    }

    @Override
    public IIdleGoal getGoal() {
        return changeCounterGoal;
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
        // A new op is built on each call, but every one shares the same goal, counter and
        // operator.
        return new PostOpSteeringBehavior(new MaintainVel(), new ChangeCounterGoal$ChangeCounterOp(changeCounterGoal));
    }
}
