/*
 * A non-immediate idle goal that waits until the next multiple of a fixed interval of simulation
 * time, always in WaitMode.AVOID. The wait itself is carried out by a WaitGoalInstance. Equality
 * and hashing depend on the interval value.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class WaitIntervalGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * The interval must be non-zero, because begin divides by it.
     */
    private final double d_interval;

    public WaitIntervalGoal(double interval) {
        this.d_interval = interval;
    }
    @Override
    public int hashCode()
    {
        return 0x92333feb + theUtil.hashCode(this.d_interval);
    }
    @Override
    public boolean equals(Object other)
    {
        return other == this ||
                (other instanceof WaitIntervalGoal &&
                    ((WaitIntervalGoal)other).d_interval ==
                     this.d_interval);
    }
    @Override
    public boolean isImmediate() {
        return false;
    }
    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        double now = kb.getCurrentSimTime();

        // Wait until the next multiple of the interval strictly after now.
        double t = Math.ceil(now/this.d_interval) * this.d_interval;
        // With a zero tolerance, only an exact boundary is pushed forward. With interval 10, now
        // 20 gives t 20 and then 30, while now 23 gives 30.
        if (theUtil.eq(t, now, 0.0)) {
            t += this.d_interval;
        }
        return new WaitGoalInstance(
            this,
            WaitMode.AVOID,
            t);
    }
}
