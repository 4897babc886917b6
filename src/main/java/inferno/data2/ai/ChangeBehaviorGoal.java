/*
 * Immediate idle goal that moves an agent to a behavior drawn from a weighted urn of BehaviorSim;
 * begin returns a ChangeBehaviorGoal$Instance, which makes the draw when it ends. Equality and
 * hashing rest on the urn alone. The urn's weight keys also let profile queries walk every
 * behavior this goal could lead to, skipping null entries.
 */
package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$IOccProp;

import java.io.Serializable;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.stat.IUrn;

/**
 * Changes agent behavior at a simulation time.
 * @note Should probably make this variable with future and past values, but
 *       ok for now.
 */
public class ChangeBehaviorGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1l;

    /**
     * Package-private so ChangeBehaviorGoal$Instance can sample it directly; a null outcome is
     * treated here as no change.
     */
    IUrn<BehaviorSim> d_behaviors;

    public ChangeBehaviorGoal(IUrn<BehaviorSim> _behaviors) {
        d_behaviors = _behaviors;
    }

    /**
     * Equal only for the exact same class with an equal urn, so a subclass instance is never equal
     * to a ChangeBehaviorGoal.
     */
    @Override
    public boolean equals(Object arg0) {
        if (arg0 == this) {
            return true;
        }
        else if (arg0 != null && arg0.getClass().equals(getClass())) {
            ChangeBehaviorGoal other = (ChangeBehaviorGoal) arg0;
            return d_behaviors.equals(other.d_behaviors);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes a fixed constant with the urn hash; it stays consistent with equals because both
        // use only the urn.
        return 0xaF783 ^ d_behaviors.hashCode();
    }

    @Override
    public boolean isImmediate() { return true; }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new ChangeBehaviorGoal$Instance(this);
    }

    public BehaviorSim getSampledBehavior(Random rnd) {
        return d_behaviors.getValue(rnd);
    }

    public IUrn<BehaviorSim> getBehaviorUrn() {
        return d_behaviors;
    }

    /**
     * Read-only view of the urn's weight keys, which is every behavior that can be drawn, possibly
     * including null.
     */
    public Set<BehaviorSim> getAllTargetBehaviors() {
        return Collections.unmodifiableSet(d_behaviors.getWeights().keySet());
    }

    /**
     * Hands the same visited set and consumer to each target behavior, so results from all of them
     * gather in one consumer.
     */
    @Override
    public <T> void getFutureProfileValues(Set<? super BehaviorSim> visited, OccProfileSim$IOccProp<T> prop, Consumer<? super T> result) {
        for (BehaviorSim newBehavior : getAllTargetBehaviors()) {
            if (newBehavior == null) continue;
            newBehavior.getFutureProfileValues(visited, prop, result);
        }
    }

    @Override
    public void getReferencedProfiles(Set<? super BehaviorSim> visited, Consumer<? super OccProfileSim> result) {
        for (BehaviorSim newBehavior : getAllTargetBehaviors()) {
            if (newBehavior == null) continue;
            newBehavior.getReferencedProfiles(visited, result);
        }
    }
}
