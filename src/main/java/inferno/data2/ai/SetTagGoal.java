/*
 * An immediate idle goal that carries a set of tags, and begin returns an instance that applies
 * those tags when it ends. Equality requires the exact same class and equal sets, so tag order
 * does not matter. getTagRefs passes each tag to the consumer given.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.Sets;

public class SetTagGoal implements IIdleGoal, Serializable {

    private static final long serialVersionUID = 1L;
    public final Set<Tag> tags;

    public SetTagGoal(Tag... tags) {
        // The varargs array is turned into a Set, so duplicate tags collapse into one.
        this(Sets.fromArrayLHS(tags));
    }

    public SetTagGoal(Set<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        // getClass is used rather than instanceof, so an instance of any subclass is never equal
        // to a plain SetTagGoal.
        if (o == null || !o.getClass().equals(this.getClass()))
            return false;

        return ((SetTagGoal)o).tags.equals(this.tags);
    }

    @Override
    public int hashCode() {
        return 0x7f8923 ^ this.tags.hashCode();
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public void getTagRefs(Consumer<? super Tag> consumer) {
        this.tags.forEach(consumer);
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new SetTagGoal$Instance(this);
    }
}
