/*
 * A non-immediate idle goal that waits, in a given WaitMode, until a Counter's BigDecimal value
 * satisfies a predicate. begin creates a new instance for each agent, and the goal holds no
 * per-agent state. Equality compares mode by reference, and counter and condition with equals.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.Counter;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Predicate;

public class WaitForCounterGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;

    public final WaitMode mode;
    public final Counter counter;
    /**
     * Lambdas and method references compare by identity, so two goals built from separately
     * written lambdas are unequal even when the lambdas have the same logic.
     */
    public final Predicate<BigDecimal> condition;

    public WaitForCounterGoal(WaitMode mode, Counter counter, Predicate<BigDecimal> condition) {
        this.mode = mode;
        this.counter = counter;
        this.condition = condition;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (
                o instanceof WaitForCounterGoal &&
                ((WaitForCounterGoal)o).mode == this.mode &&
                ((WaitForCounterGoal)o).counter.equals(this.counter) &&
                ((WaitForCounterGoal)o).condition.equals(this.condition));
    }

    @Override
    public int hashCode() {
        return 0xaf3f6 ^ Objects.hash(counter, condition, mode);
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new WaitForCounterGoal$Instance(this);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }
}
