/*
 * Idles an agent indefinitely: isReached is always false and the end time is infinite, so only
 * interruption stops it. interrupt returns this instance as the token, and resume accepts any
 * token. Progress is reported through the ProgressNote singleton.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.Wander;

import java.io.Serializable;

import thunderheadeng.util.Pair;

public class WaitForeverGoal$Instance implements IIdleGoalInstance {

    static final long serialVersionUID = 1L;

    private WaitForeverGoal waitForeverGoal;

    public WaitForeverGoal$Instance(WaitForeverGoal waitForeverGoal) {
        this.waitForeverGoal = waitForeverGoal;
    }

    @Override
    public IIdleGoal getGoal() {
        return this.waitForeverGoal;
    }

    @Override
    public boolean canInterrupt(KB kb, OccAgent agent) {
        return true;
    }

    @Override
    public Pair<ISeekArea, Serializable>
    interrupt(KB kb, OccAgent agent) {
        // No seek area is returned, and the instance itself serves as the resumption token.
        return new Pair<>(null, this);
    }

    @Override
    public boolean resume(KB kb, OccAgent agent, Object resumptionToken) {
        // The token is ignored, so resumption always succeeds.
        return true;
    }

    @Override
    public double getEndTime(KB kb)
    {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
        return false;
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
        // The steering uses default idle parameters with two suppliers. One builds a fresh Wander,
        // and the other pairs the agent's location, read at the moment the supplier is called,
        // with null.
        return SteerUtil.newIdleSteer(
                kb,
                agent,
                IdleParams.DEFAULT,
                () -> new Wander(),
                () -> new Pair<>(agent.getLoc(), null));
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
        return WaitForeverGoal$ProgressNote.INSTANCE;
    }

    @Override
    public void doorCrossed(OccAgent agent, DoorQueue door)
    {
    }
}
