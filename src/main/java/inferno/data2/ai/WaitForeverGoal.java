/*
 * Stateless, non-immediate idle goal for waiting indefinitely. INSTANCE is the shared value, and
 * each begin creates a new instance.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

public class WaitForeverGoal  implements IIdleGoal, Serializable {

    static final long serialVersionUID = 1L;
    public static final WaitForeverGoal INSTANCE = new WaitForeverGoal();

    protected WaitForeverGoal() {}

    @Override
    public int hashCode() {
        return 0x4ea5910;
    }

    @Override
    public boolean equals(Object o) {
        // Every WaitForeverGoal, including an instance of any subclass, is equal to every other
        // and shares one constant hash, since the goal has no fields.
        return o == this || (o instanceof WaitForeverGoal);
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new WaitForeverGoal$Instance(this);
    }
    @Override
    public boolean isImmediate() {
        return false;
    }
}
