/*
 * Idle-wait instance with a fixed absolute end time, created by WaitGoal and WaitIntervalGoal. It
 * steers idly according to its WaitMode and is reached once simulation time meets or passes the
 * end. It can be interrupted and resumed while keeping the same end time, so time spent
 * interrupted still counts toward the wait.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;

import thunderheadeng.util.Pair;

class WaitGoalInstance implements IIdleGoalInstance, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * It is held as an IIdleGoal, which lets any goal type create this instance and get itself
     * back from getGoal.
     */
    private final IIdleGoal d_goal;
    /**
     * This is an absolute simulation time, not a duration.
     */
    private final double d_tEnd;
    private final WaitMode d_mode;

    public WaitGoalInstance(
        IIdleGoal goal, WaitMode mode, double tEnd)
    {
        this.d_goal = goal;
        this.d_tEnd = tEnd;
        this.d_mode = mode;
    }
    @Override
    public IIdleGoal getGoal()
    {
        return this.d_goal;
    }
    public double getTEnd() {
        return this.d_tEnd;
    }
    public WaitMode getWaitMode() { return this.d_mode; }
    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
        return SteerUtil.newIdleSteer(kb, agent, GoalUtil.toIdleParams(this.d_mode));
    }
    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
        // The test is inclusive, so the wait is reached at exactly the end time.
        return kb.getCurrentSimTime() >= this.d_tEnd;
    }
    @Override
    public void doorCrossed(OccAgent agent, DoorQueue door)
    {
    }
    @Override
    public double getEndTime(KB kb)
    {
        return this.d_tEnd;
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
        // The token is this instance, and resume does not inspect it, so the end time stays
        // unchanged.
        return new Pair<>(null, this);
    }
    @Override
    public boolean resume(KB kb, OccAgent agent, Object resumptionToken)
    {
        return true;
    }
}
