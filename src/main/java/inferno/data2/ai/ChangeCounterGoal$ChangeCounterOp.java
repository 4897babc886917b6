/*
 * Post-steering operation that applies the goal's operator to its counter each time it is
 * accepted; ChangeCounterGoal$Instance runs it after a MaintainVel steer.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.Steer$IPostOp;

/**
 * Change counter operation: applies the goal's operator to its counter.
 */
class ChangeCounterGoal$ChangeCounterOp implements Steer$IPostOp {
    private static final long serialVersionUID = 1l;

    public final ChangeCounterGoal goal;

    public ChangeCounterGoal$ChangeCounterOp(ChangeCounterGoal _goal) {
        goal = _goal;
    }

    @Override
    public void accept(KB kb, OccAgent agent) {
        goal.counter.apply(goal.operator);
    }
}
