/*
 * A non-immediate idle goal that waits for a duration drawn from a distribution, in a given
 * WaitMode. begin samples the duration once and gives a WaitGoalInstance an absolute end time of
 * now plus that sample. The sample comes from a Random seeded with the occupant's seed, a fixed
 * constant and the truncated simulation time. So the same occupant beginning within the same whole
 * second always draws the same wait.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class WaitGoal implements IIdleGoal, Serializable {

    static final long serialVersionUID = 1L;
    /**
     * A fixed value XORed into the seed for wait-time draws.
     */
    private static final long s_delaySeed = 275670542901161L;

    public final IDistributedVal<UnitDouble> time;
    public final WaitMode mode;

    public WaitGoal(WaitMode mode, double duration)
    {
        // A plain duration in seconds is wrapped in a ConstantCurve, so every draw returns that
        // duration.
        this(
            mode,
            (IDistributedVal) new ConstantCurve(new UnitDouble(duration, SI.SECOND)));
    }

    public WaitGoal(WaitMode mode, IDistributedVal<UnitDouble> time)
    {
        this.time = time;
        this.mode = mode;
    }

    @Override
    public int hashCode() {
        return 54521850 + Objects.hash(this.time, this.mode);
    }
    @Override
    public boolean equals(Object other)
    {
        if (other == this) {
            return true;
        }

        if (!(other instanceof WaitGoal)) {
            return false;
        }
        WaitGoal wg = (WaitGoal) other;
        return this.time.equals(wg.time) &&
                this.mode == wg.mode;
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    public double getWaitTime(KB kb, Occupant occupant) {
        Random rng = new Random();
        // Casting to long truncates the time, so for example 12.2 s and 12.7 s produce the same
        // seed.
        rng.setSeed(
                occupant.rseed ^ s_delaySeed ^
                (long)kb.getCurrentSimTime());
        // The sample is converted to seconds whatever unit the distribution carries.
        return this.time.getValue(rng).get(SI.SECOND);
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        double waitTime = this.getWaitTime(kb, agent.getOcc());
        // For example, beginning at 30 s with a drawn wait of 5 s gives an instance that ends at
        // 35 s.
        return new WaitGoalInstance(
            this,
            this.mode,
            kb.getCurrentSimTime() + waitTime);
    }
}
