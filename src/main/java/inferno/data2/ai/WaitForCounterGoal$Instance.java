/*
 * Idles an agent in the goal's wait mode until the goal's counter satisfies its condition.
 * Interruption is allowed: interrupt returns no seek area and this instance as the resumption
 * token. resume always accepts, so the wait continues with the same counter and condition. There
 * is no scheduled end time.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;

import thunderheadeng.util.Pair;

public class WaitForCounterGoal$Instance implements IIdleGoalInstance
{
    static final long serialVersionUID = 1L;
    private WaitForCounterGoal waitForCounterGoal;

    public WaitForCounterGoal$Instance(WaitForCounterGoal waitForCounterGoal) {
        this.waitForCounterGoal = waitForCounterGoal;
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
        return SteerUtil.newIdleSteer(kb, agent, GoalUtil.toIdleParams(this.waitForCounterGoal.mode));
    }

    @Override
    public boolean canInterrupt(KB kb, OccAgent agent)
    {
        return true;
    }
    @Override
    public Pair<ISeekArea, Serializable>
    interrupt(KB kb, OccAgent agent)
    {
        // The second element of the pair, this instance, is the resumption token, and through it
        // the goal stays reachable.
        return new Pair<>(null, this);
    }
    @Override
    public boolean resume(KB kb, OccAgent agent, Object resumptionToken)
    {
        // The token is not examined. Nothing needs restoring, because all state lives in the
        // shared goal and its counter.
        return true;
    }
    @Override
    public IIdleGoal getGoal()
    {
        return this.waitForCounterGoal;
    }
    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
        // This delegates to the counter with the goal's predicate on every check, and nothing is
        // captured at begin.
        return this.waitForCounterGoal.counter.test(this.waitForCounterGoal.condition);
    }
    @Override
    public void doorCrossed(OccAgent agent, DoorQueue door) {}
    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) { return IIdleGoalInstance.super.getProgress(kb, agent); }
    @Override
    public double getEndTime(KB kb) { return Double.POSITIVE_INFINITY; }
}
