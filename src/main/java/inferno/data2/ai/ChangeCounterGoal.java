/*
 * Immediate idle goal holding a Counter and a BigDecimal operator; begin returns a
 * ChangeCounterGoal$Instance whose post-op applies the operator to the counter.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.UnaryOperator;

/**
 * Goal to change the value of a {@link Counter}.
 * @note Immediate goal
 */
public class ChangeCounterGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1l;

    public final Counter counter;
    public final UnaryOperator<BigDecimal> operator;

    public ChangeCounterGoal(Counter counter, UnaryOperator<BigDecimal> op) {
        this.counter = counter;
        this.operator = op;
    }

    @Override
    public boolean equals(Object obj) {
        // Both counter and operator must be equal; lambdas compare by identity, so goals built
        // from separate lambdas are unequal.
        return obj == this || obj instanceof ChangeCounterGoal
            && ((ChangeCounterGoal)obj).counter.equals(counter)
            && ((ChangeCounterGoal)obj).operator.equals(operator);
    }

    @Override
    public int hashCode() {
        // Sums both field hashes before mixing in a constant, matching equals, which checks both
        // fields.
        return 0x12398fa ^ (counter.hashCode() + operator.hashCode());
    }

    @Override
    public boolean isImmediate() { return true; }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new ChangeCounterGoal$Instance(this);
    }
}
